/*
 * Supplies a list of random songs, reading the local Realm cache first and asking the server only
 * when the cache holds nothing. Songs fetched from the server are written into the cache as they
 * arrive, so later calls can be answered locally.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.GPRadioView
import com.dalvivik.gaanapehchana.models.response.PlayList
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class GPRadioPresenter(val view: GPRadioView) {

    /**
     * concatArray subscribes to the server source only after the cache source completes, and
     * take(1) stops at the first non-empty list. A filled cache therefore never reaches the
     * server, and a failed request completes with no items.
     */
    fun getRandomSongs(userId: String): Observable<ArrayList<PlayList>> {
        // Cached songs first; fall back to the server when the cache is empty, swallowing errors
        return Observable.concatArray(getRandomSongsFromDB(),getRandomSongsFromServer(userId))
            .filter { it.isNotEmpty() }
            .take(1)
            .materialize()
            .filter { !it.isOnError }
            .dematerialize<ArrayList<PlayList>>()
    }

    /**
     * The query runs on the calling thread when getRandomSongs is called, not at subscription,
     * because just() wraps an already-built list. copyFromRealm detaches the objects so they stay
     * readable after close().
     */
    private fun getRandomSongsFromDB():Observable<List<PlayList>>{
        val database = Realm.getDefaultInstance()
        val list = database.copyFromRealm(database.where(PlayList::class.java).findAll())
        database.close()
        return Observable.just(list)
    }

    fun getRandomSongsFromServer(userId: String): Observable<List<PlayList>> {
        return ApiClient.getClient().getRandomSongs(userId)
            .doOnNext {
                storeAllSongsInDb(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    private fun storeAllSongsInDb(list: List<PlayList>) {
        // An empty server list leaves the cache as it was.
        if (list.isEmpty())
            return
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                val playList = realm.where(PlayList::class.java).findAll()
                // Once 40 songs are cached, the cache is replaced instead of grown
                if(playList.size<40) {
                    realm.insertOrUpdate(list)
                }else{
                    // For example, with 40 songs cached and 10 received, the table ends with those
                    // 10. With 39 cached, the 10 are added, giving up to 49.
                    realm.delete(PlayList::class.java)
                    realm.insertOrUpdate(list)
                }
            }
        }
    }


}
