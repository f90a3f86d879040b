/*
 * Adds to BaseView a callback that receives a plain BaseResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.BaseResponse

interface CommonView : BaseView {

    fun onResponse(response: BaseResponse)

}
