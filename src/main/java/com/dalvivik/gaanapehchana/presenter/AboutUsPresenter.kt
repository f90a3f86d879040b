/*
 * Fetches about-us content from the API and passes progress, the result or the failure to an
 * AboutUsView.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.AboutUsView
import com.dalvivik.gaanapehchana.models.response.AboutUsResponse

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AboutUsPresenter (private val view: AboutUsView) {

    fun aboutUs(): Disposable {
        // Progress is shown before the request starts, and both onResponse and onError hide it.
        view.showProgress()
        // The call runs on a new thread and results arrive on the main thread; the returned
        // Disposable lets the caller cancel it.
        return ApiClient.getClient().aboutUs()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResponse, this::onError)
    }

    fun onResponse(response: AboutUsResponse) {
        view.hideProgress()
        view.onResponse(response)
    }

    fun onError(throwable: Throwable) {
        view.hideProgress()
        view.onError(throwable)
    }

}
