/*
 * Holds a list of Country records under a single countries field.
 */
package com.dalvivik.gaanapehchana.models

data class Countries(
    val countries: List<Country>
)
