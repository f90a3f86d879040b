/*
 * Adds to BaseView a callback that receives an ASNGameResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.ASNGameResponse

interface AurSunaoGameView : BaseView {

    fun onResponse(response: ASNGameResponse)

}
