/*
 * Holds a label name with a numeric id that defaults to zero.
 */
package com.dalvivik.gaanapehchana.models.response

data class Decades(
    val id: Int = 0,
    val label_name: String
)
