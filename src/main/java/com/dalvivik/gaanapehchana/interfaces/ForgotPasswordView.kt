/*
 * Adds to BaseView a single callback that receives a BaseResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.BaseResponse

interface ForgotPasswordView : BaseView {

    fun onResponse(response: BaseResponse)

}
