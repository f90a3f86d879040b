/*
 * Carries the verification result and message from an OTP check response.
 */
package com.dalvivik.gaanapehchana.models.response

data class VerifyOTPResponse(val verified: String,
                          val message: String)
