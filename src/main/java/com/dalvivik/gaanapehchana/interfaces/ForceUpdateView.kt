/*
 * Adds to BaseView a callback that receives a ForceUpdateResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.ForceUpdateResponse

interface ForceUpdateView : BaseView {

    fun onResponse(response: ForceUpdateResponse)

}
