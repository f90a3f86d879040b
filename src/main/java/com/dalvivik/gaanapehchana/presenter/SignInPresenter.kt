/*
 * Runs sign-in for a LoginView. login shows progress, sends the credentials on a new thread, and
 * delivers the result on the Android main thread. On success, the user's decades and difficulty
 * are saved to MyPreference before the view gets the response; a failure in that step reaches
 * onError instead. Both outcomes hide progress before notifying the view.
 */
package com.dalvivik.gaanapehchana.presenter

import android.content.Context

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.LoginView
import com.dalvivik.gaanapehchana.models.request.LoginRequest
import com.dalvivik.gaanapehchana.models.response.LoginResponse
import com.dalvivik.gaanapehchana.utility.MyPreference

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SignInPresenter(val context: Context, val view: LoginView) {

    /**
     * Progress is shown before the request starts, and the returned Disposable lets the caller
     * cancel it.
     */
    fun login(email: String, password: String) : Disposable {
        view.showProgress()
        return ApiClient.client.login(LoginRequest(email, password))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Store the user's saved decades and difficulty locally
                MyPreference.onUpdateDecades(context,it.data.user.myDecades)
                MyPreference.onUpdateDifficulty(context, it.data.user.myDifficulty)
            }
            .subscribe(this::onResponse, this::onError)
    }

    private fun onResponse(loginResponse: LoginResponse) {
        view.hideProgress()
        view.onResponse(loginResponse)
    }

    private fun onError(error: Throwable) {
        view.hideProgress()
        view.onError(error)
    }

}
