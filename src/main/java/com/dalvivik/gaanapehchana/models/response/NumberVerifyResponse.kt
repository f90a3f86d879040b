package com.dalvivik.gaanapehchana.models.response

/**
 * All three fields are non-null Strings, so country_code keeps leading characters such as zeros.
 * The code itself goes to the phone by SMS only: the server keeps it and checks the one entered.
 */
data class NumberVerifyResponse(
    val user_id: String,
    val mobile: String,
    val country_code: String
)
