/*
 * Adds to BaseView a callback that receives an AboutUsResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.AboutUsResponse

interface AboutUsView : BaseView {

    fun onResponse(response: AboutUsResponse)

}
