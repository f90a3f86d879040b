/*
 * Drives phone-number verification. Each call first shows the view's progress indicator, then
 * sends a request through the shared API client on a new thread and delivers the response or error
 * to the view on the main thread.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.NumberVerifyView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NumberVerifyPresenter(private val view: NumberVerifyView) {

    /**
     * Returns the Disposable so the caller can cancel the request before the view is called back.
     */
    fun verifyNumber(userId: String, mobile: String, countryCode: String) : Disposable {
        view.showProgress()
        return ApiClient.getClient().verifyNumber(userId, mobile, countryCode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.onResponse(it)
                }, {
                    view.onError(it)
                })
    }

    /**
     * Both the entered and the sent code go to the server, and this method does not compare them
     * itself.
     */
    fun verifyOTP(userId: String, mobile: String, enteredOTP : String, sentOTP : String) : Disposable {
        view.showProgress()
        return ApiClient.getClient().verifyOTP(userId, mobile, enteredOTP, sentOTP)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.onResponse(it)
                }, {
                    view.onError(it)
                })
    }

}
