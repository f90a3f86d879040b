/*
 * Declares the progress and error callbacks. Both error hooks default to empty bodies, so
 * implementers override only the ones they handle.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.utility.ErrorUtils
import java.io.IOException

interface BaseView {

    fun showProgress()

    fun hideProgress()

    fun onError(error: ErrorResponse?) {

    }

    fun onError(throwable: Throwable) {
        // IOExceptions are treated as network failures, and any other throwable is parsed by
        // ErrorUtils into the ErrorResponse overload.
        when (throwable) {
            is IOException -> onNetworkError()
            else -> onError(ErrorUtils.parseErrorResponse(throwable))
        }
    }

    fun onNetworkError() {

    }

}
