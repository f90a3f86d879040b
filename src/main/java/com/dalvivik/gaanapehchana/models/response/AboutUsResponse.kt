/*
 * Holds an id, title and description, each nullable and mutable.
 */
package com.dalvivik.gaanapehchana.models.response

data class AboutUsResponse(
    var id: String?,
    var title: String?,
    var description: String?
)
