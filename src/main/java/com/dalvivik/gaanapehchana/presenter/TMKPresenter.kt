/*
 * Feeds a TMKGameView. Categories are read synchronously from the default Realm. Paged game lists
 * are fetched from the API on a new thread and delivered on the main thread.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.TMKGameView
import com.dalvivik.gaanapehchana.models.response.TMKGameCategory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class TMKPresenter(val view: TMKGameView) {

    fun getGameCategories() : List<TMKGameCategory> {
        // Copying detaches the results, so they stay readable after use closes the Realm instance.
        Realm.getDefaultInstance().use {
            return it.copyFromRealm(it.where(TMKGameCategory::class.java).findAll())
        }
    }

    fun getGameList(userId: String, page: Int, limit: Int, categorySlug: String = "") : Disposable {
        view.showProgress()
        // The API takes categorySlug before limit, which is a different order from this method's
        // parameters.
        return ApiClient.client.getGamesList(userId, page, categorySlug, limit)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::onResponse, view::onError)
    }

}
