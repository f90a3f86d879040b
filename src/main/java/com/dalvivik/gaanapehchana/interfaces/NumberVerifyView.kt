/*
 * Adds two reply overloads, for NumberVerifyResponse and VerifyOTPResponse, both empty by default
 * so implementers can override either one.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.NumberVerifyResponse
import com.dalvivik.gaanapehchana.models.response.VerifyOTPResponse

interface NumberVerifyView : BaseView {

    fun onResponse(response: NumberVerifyResponse) {

    }

    fun onResponse(response: VerifyOTPResponse) {

    }

}
