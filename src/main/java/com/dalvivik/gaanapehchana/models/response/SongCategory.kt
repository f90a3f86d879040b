/*
 * Stores a song category and its playlists in Realm, keyed by id.
 */
package com.dalvivik.gaanapehchana.models.response

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SongCategory : RealmObject() {
    @PrimaryKey
    var id: String = ""

    var playList : RealmList<PlayList>? = null

    var radio_name: String = ""

    var total_songs: Int = 0

    /**
     * Equality and hashCode use only id, so two objects with the same id compare equal.
     */
    override fun equals(other: Any?): Boolean = if (other != null && other is SongCategory) {
        id == other.id
    } else false

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
