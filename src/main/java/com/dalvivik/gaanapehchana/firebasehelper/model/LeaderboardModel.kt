/*
 * Pairs a user id with a nested GameInfo so both travel in one Parcel. The nested object goes
 * through writeParcelable and readParcelable, so it is read back through GameInfo's CREATOR.
 */
package com.dalvivik.gaanapehchana.firebasehelper.model

import android.os.Parcel
import android.os.Parcelable

class LeaderboardModel() : Parcelable {
    var userId: String = ""
    var gameInfo: GameInfo? = GameInfo()

    constructor(parcel: Parcel) : this() {
        userId = parcel.readString()!!
        // The GameInfo class loader lets readParcelable find the CREATOR named in the parcel. A
        // null gameInfo is written as a null entry and comes back as null.
        gameInfo = parcel.readParcelable(GameInfo::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(userId)
        dest?.writeParcelable(gameInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LeaderboardModel> {
        override fun createFromParcel(parcel: Parcel): LeaderboardModel {
            return LeaderboardModel(parcel)
        }

        override fun newArray(size: Int): Array<LeaderboardModel?> {
            return arrayOfNulls(size)
        }
    }

}
