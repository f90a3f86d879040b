/*
 * Sends a logout request for a user and device through the shared API client, off the main thread,
 * and passes the result or error to the profile view on the Android main thread.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.ProfileView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LogoutPresenter(val view: ProfileView) {

    fun logout(userId: String, deviceId: String) =
            ApiClient.getClient().logout(userId, deviceId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view.onResponse(it)
                    }, {
                        view.onError(it)
                    })

}
