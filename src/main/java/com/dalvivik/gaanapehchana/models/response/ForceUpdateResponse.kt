/*
 * Bundles one ForceUpdate record with lists of Decades and TMKGameCategory entries.
 */
package com.dalvivik.gaanapehchana.models.response

data class ForceUpdateResponse(
    val data: ForceUpdate,
    val decades: List<Decades>,
    val categories: List<TMKGameCategory>
)
