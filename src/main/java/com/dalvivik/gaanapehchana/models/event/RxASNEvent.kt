/*
 * Tracks the loading state of an ASNGameResponse fetch. setProgress and setData each store their
 * value, move status to match it and return the same object, so calls can chain.
 */
package com.dalvivik.gaanapehchana.models.event

import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.models.response.ASNGameResponse

class RxASNEvent {
    var progress: Int = 0
    /**
     * Reading this before setData has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: ASNGameResponse
    var status: LoadingStatus = LoadingStatus.SHOW_PROGRESS

    fun setLoadingStatus(status: LoadingStatus): RxASNEvent {
        this.status = status
        return this
    }

    /**
     * Always sets status to PROGRESS, which replaces any earlier setLoadingStatus value.
     */
    fun setProgress(progress: Int): RxASNEvent {
        this.progress = progress
        this.status = LoadingStatus.PROGRESS
        return this
    }

    fun setData(response: ASNGameResponse): RxASNEvent {
        this.response = response
        this.status = LoadingStatus.DATA
        return this
    }
}
