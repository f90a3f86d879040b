/*
 * Reads, stores and prunes SongCategory records in the default Realm; pruning also publishes an
 * UpdateAdapter event for each removed category.
 */
package com.dalvivik.gaanapehchana.presenter

import com.dalvivik.gaanapehchana.models.event.UpdateAdapter
import com.dalvivik.gaanapehchana.models.response.SongCategory
import com.dalvivik.gaanapehchana.rx.RxBus

import io.reactivex.Observable
import io.realm.Realm
import io.realm.kotlin.where

class AllSongsRepository {

    private fun getAllSongsFromDb(): Observable<SongCategory> {
        Realm.getDefaultInstance().apply {
            val categories =
                copyFromRealm(where<SongCategory>().findAll())
            close()
            return Observable.fromIterable(categories)
        }
    }

    private fun storeAllSongsInDb(songCatList: SongCategory) {
        Realm.getDefaultInstance().apply {
            // use closes this Realm instance once the transaction finishes, even if it throws.
            use { db ->
                db.executeTransaction {
                    it.insertOrUpdate(songCatList)
                }
            }
        }
    }

    // Deletes stored categories that are absent from the new list and notifies listeners
    private fun deletePlaylist(newCategoryList: List<SongCategory>) {
        Realm.getDefaultInstance().use { db ->
            db.executeTransaction {
                // A snapshot keeps indices stable while objects are deleted inside the loop.
                val songcatResults = it.where<SongCategory>().findAll().createSnapshot()
                for (i in 0 until songcatResults.size) {
                    // Membership is decided by SongCategory equality against the new list.
                    if (!newCategoryList.contains(songcatResults[i])) {
                        // The id is read before deletion because a deleted object can no longer be
                        // accessed.
                        val id = songcatResults[i]?.id
                        songcatResults[i]?.deleteFromRealm()
                        RxBus.publish(UpdateAdapter(id))
                    }
                }
            }
        }
    }
}
