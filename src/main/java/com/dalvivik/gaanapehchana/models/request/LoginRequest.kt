package com.dalvivik.gaanapehchana.models.request

/**
 * Sent as the JSON body of the login call.
 */
data class LoginRequest(
        val email: String,
        val password: String)
