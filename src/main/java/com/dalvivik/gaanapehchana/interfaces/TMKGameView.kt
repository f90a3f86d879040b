/*
 * View callbacks for the TMK game screen; every method has an empty default body, so implementers
 * override only the ones they need.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.TMKGameResponse
import com.dalvivik.gaanapehchana.models.response.TMKListResponse

interface TMKGameView : BaseView {
    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    fun onResponse(response: TMKGameResponse) {

    }

    fun onResponse(response: TMKListResponse) {

    }
}
