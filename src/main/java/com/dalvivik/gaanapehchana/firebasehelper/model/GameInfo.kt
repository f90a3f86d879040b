/*
 * Carries one player's game summary (name, icon, game count, total score and timestamp) through an
 * Android Parcel. The Parcel constructor and writeToParcel must keep the same field order: two
 * strings, two longs, then one string. CREATOR rebuilds instances, as LeaderboardModel does when
 * it reads its nested GameInfo.
 */
package com.dalvivik.gaanapehchana.firebasehelper.model

import android.os.Parcel
import android.os.Parcelable

class GameInfo() : Parcelable{
    var name: String = ""
    var profileIcon: String = ""
    var totalGame: Long = 0L
    var totalScore: Long = 0L
    var timestamp: String = ""

    // Not written to or read from the parcel
    var rank : Long = 0L

    constructor(parcel: Parcel) : this() {
        // The !! holds here because writeToParcel writes these non-null String properties.
        name = parcel.readString()!!
        profileIcon = parcel.readString()!!
        totalGame = parcel.readLong()
        totalScore = parcel.readLong()
        timestamp = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(profileIcon)
        parcel.writeLong(totalGame)
        parcel.writeLong(totalScore)
        parcel.writeString(timestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GameInfo> {
        override fun createFromParcel(parcel: Parcel): GameInfo {
            return GameInfo(parcel)
        }

        override fun newArray(size: Int): Array<GameInfo?> {
            return arrayOfNulls(size)
        }
    }
}
