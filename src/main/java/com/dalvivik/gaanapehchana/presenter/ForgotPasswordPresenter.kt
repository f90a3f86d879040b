/*
 * Sends forgot-password and reset-password requests on a new thread and delivers the results on
 * the main thread. Both requests feed the same onResponse and onError handlers, so the view hides
 * its progress indicator before it gets the result or the error.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.ForgotPasswordView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ForgotPasswordPresenter(val view: ForgotPasswordView) {
    /**
     * Returns the subscription so the caller can dispose it when the screen closes.
     */
    fun forgotPassword(email: String): Disposable {
        view.showProgress()
        return ApiClient.getClient().forgotPassword(email)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onResponse(it)
                }, {
                    onError(it)
                })
    }

    fun resetPassword(newPassword: String, retypePassword: String, code: String): Disposable {
        view.showProgress()
        // The API takes the code first, unlike this method's parameter order.
        return ApiClient.getClient().resetPassword(code, newPassword, retypePassword)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onResponse(it)
                }, {
                    onError(it)
                })
    }


    /**
     * Both requests share this handler, so the view receives the same callback whichever request
     * answered.
     */
    private fun onResponse(response: BaseResponse) {
        view.hideProgress()
        view.onResponse(response)
    }

    private fun onError(throwable: Throwable) {
        view.hideProgress()
        view.onError(throwable)
    }

}
