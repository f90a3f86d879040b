/*
 * Adds three onResponse overloads: required ones for BaseResponse and UpdateProfileResponse, and a
 * no-argument no-op.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.UpdateProfileResponse

interface ProfileView : BaseView {

    fun onResponse(response: BaseResponse)

    fun onResponse(response: UpdateProfileResponse)

    fun onResponse() {

    }

}
