/*
 * Adds to BaseView a callback that receives a ScoreResponse.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.ScoreResponse

interface ScoreView : BaseView {

    fun onResponse(response: ScoreResponse)

}
