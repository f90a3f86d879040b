/*
 * Immutable record pairing a country's code and name with its dialling code.
 */
package com.dalvivik.gaanapehchana.models

data class Country(
    val country_code: String,
    val country_name: String,
    val dialling_code: String
)
