/*
 * Adds to BaseView a callback that receives a BBGameResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.BBGameResponse

interface BBGameView : BaseView {

    fun onResponse(response: BBGameResponse)

}
