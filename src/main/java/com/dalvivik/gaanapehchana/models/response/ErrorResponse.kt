/*
 * Carries two integer codes, both defaulting to zero, and an optional message.
 */
package com.dalvivik.gaanapehchana.models.response

data class ErrorResponse(
    var code: Int = 0,
    var status_code: Int = 0,
    var message: String? = null
)
