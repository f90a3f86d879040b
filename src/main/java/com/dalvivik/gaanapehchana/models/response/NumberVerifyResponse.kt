package com.dalvivik.gaanapehchana.models.response

/**
 * All four fields are non-null Strings, so OTP and country_code keep leading characters such as
 * zeros.
 */
data class NumberVerifyResponse(
    val user_id: String,
    val mobile: String,
    val country_code: String,
    val OTP: String
)
