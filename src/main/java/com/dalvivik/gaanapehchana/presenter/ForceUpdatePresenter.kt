/*
 * Fetches the Android force-update data from the server on a new thread and hands the result to
 * the view on the main thread. Before the view sees a successful response, the game categories
 * stored in Realm are replaced with the ones it carries. The progress indicator is shown when the
 * request starts and hidden in either onResponse or onError.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.ForceUpdateView
import com.dalvivik.gaanapehchana.models.response.ForceUpdateResponse
import com.dalvivik.gaanapehchana.models.response.TMKGameCategory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import kotlin.io.use

class ForceUpdatePresenter(private val view: ForceUpdateView) {
    /**
     * The caller should keep the returned Disposable and dispose it when the view goes away, so no
     * callback reaches a dead view.
     */
    fun checkForForceUpdate(): Disposable {
        view.showProgress()
        return ApiClient.getClient().forceUpdate("android")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // This runs on the main thread because it comes after observeOn. If the Realm
                    // write throws, RxJava sends the error to onError instead of onResponse.
                    onUpdateTMKGameCategory(it)
                }
                .subscribe({
                    onResponse(it)
                }, {
                    onError(it)
                })
    }

    // Replaces the stored game categories with those from the response
    private fun onUpdateTMKGameCategory(response: ForceUpdateResponse?) {
        // If the response or its categories are null, the stored categories stay as they are.
        response?.categories?.let { categories ->
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { transactionRealm ->
                    transactionRealm.delete(TMKGameCategory::class.java)
                    // Everything is cleared first, so categories missing from the response do not
                    // survive the update.
                    transactionRealm.insertOrUpdate(categories)
                }
            }
        }
    }

    fun onResponse(response: ForceUpdateResponse) {
        view.hideProgress()
        view.onResponse(response)
    }

    fun onError(throwable: Throwable) {
        view.hideProgress()
        view.onError(throwable)
    }
}
