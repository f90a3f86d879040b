/*
 * Tracks the loading state of a BBGameResponse fetch. setProgress and setData each store their
 * value, move status to match it and return the same object, so calls can chain.
 */
package com.dalvivik.gaanapehchana.models.event

import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.models.response.BBGameResponse

class RxBBGEvent {
    var progress: Int = 0
    /**
     * Reading this before setData has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: BBGameResponse
    var status: LoadingStatus = LoadingStatus.SHOW_PROGRESS

    fun setLoadingStatus(status: LoadingStatus): RxBBGEvent {
        this.status = status
        return this
    }

    /**
     * Always sets status to PROGRESS, which replaces any earlier setLoadingStatus value.
     */
    fun setProgress(progress: Int): RxBBGEvent {
        this.progress = progress
        this.status = LoadingStatus.PROGRESS
        return this
    }

    fun setData(response: BBGameResponse): RxBBGEvent {
        this.response = response
        this.status = LoadingStatus.DATA
        return this
    }
}
