/*
 * Event wrapper for a TMK game load: the DATA constructor sets response and the PROGRESS
 * constructor sets progress; reading response on an event that never set it throws.
 */
package com.dalvivik.gaanapehchana.models

import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.models.response.TMKGameResponse

class RxTMKData(val status: LoadingStatus) {
    lateinit var response: TMKGameResponse
    var progress = 0

    constructor(response: TMKGameResponse) : this(LoadingStatus.DATA) {
        this.response = response
    }

    constructor(progress: Int) : this(LoadingStatus.PROGRESS) {
        this.progress = progress
    }
}
