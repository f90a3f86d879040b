/*
 * Packs three Long counters into a Parcel and reads them back in the same order. Any new field
 * must be added at the same position in both the Parcel constructor and writeToParcel.
 */
package com.dalvivik.gaanapehchana.firebasehelper.model

import android.os.Parcel
import android.os.Parcelable

class GamePlayedInfo() : Parcelable {
    var playGameIn7days: Long = 0L
    var playGameInMonth: Long = 0L
    var playGameInLife: Long = 0L

    constructor(parcel: Parcel) : this() {

        // The read order must match the writes below: the first long read is the first long
        // written.
        playGameIn7days = parcel.readLong()
        playGameInMonth = parcel.readLong()
        playGameInLife = parcel.readLong()
    }

    /**
     * If dest is null, every write is skipped through ?. and nothing reaches the parcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(playGameIn7days)
        dest?.writeLong(playGameInMonth)
        dest?.writeLong(playGameInLife)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GamePlayedInfo> {
        override fun createFromParcel(parcel: Parcel): GamePlayedInfo {
            return GamePlayedInfo(parcel)
        }

        override fun newArray(size: Int): Array<GamePlayedInfo?> {
            return arrayOfNulls(size)
        }
    }


}
