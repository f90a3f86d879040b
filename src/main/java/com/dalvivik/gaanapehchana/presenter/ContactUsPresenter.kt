/*
 * Submits a contact-us message through the API and reports progress, the response or the error to
 * a CommonView.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.CommonView
import com.dalvivik.gaanapehchana.models.response.BaseResponse

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ContactUsPresenter(val view: CommonView) {

    /**
     * Shows progress first; the request runs on a new thread and its results return on the main
     * thread.
     */
    fun submitComments(name: String, email: String, subject: String, msg: String): Disposable {
        view.showProgress()
        // Returns the Disposable so the caller can cancel the request.
        return ApiClient.getClient().submitComments(name, email, subject, msg)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResponse, this::onError)
    }

    fun onResponse(response: BaseResponse) {
        view.hideProgress()
        view.onResponse(response)
    }

    /**
     * Errors also hide progress, so the indicator is cleared on failure as well as on success.
     */
    fun onError(throwable: Throwable) {
        view.hideProgress()
        view.onError(throwable)
    }

}
