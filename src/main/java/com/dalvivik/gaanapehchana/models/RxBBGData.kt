/*
 * Event wrapper for a BB game load: the DATA constructor sets response and the PROGRESS
 * constructor sets progress; reading response on an event that never set it throws.
 */
package com.dalvivik.gaanapehchana.models

import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.models.response.BBGameResponse

class RxBBGData(val status: LoadingStatus) {
    lateinit var response: BBGameResponse
    var progress = 0

    constructor(response: BBGameResponse) : this(LoadingStatus.DATA) {
        this.response = response
    }

    constructor(progress: Int) : this(LoadingStatus.PROGRESS) {
        this.progress = progress
    }
}
