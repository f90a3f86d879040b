/*
 * Bundles a PlayList with a score, a level, and right-option and bonus flags, and makes the bundle
 * Parcelable so it can travel in Android Intents or Bundles.
 */
package com.dalvivik.gaanapehchana.models

import android.os.Parcel
import android.os.Parcelable

import com.dalvivik.gaanapehchana.models.response.PlayList

data class RightOptionDetails(val playList: PlayList,
                              val score: Int,
                              val level: String,
                              val isRightOption: Boolean,
                              val isBonus: Boolean) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them; each boolean comes back
     * from a byte, with any nonzero value meaning true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<PlayList>(PlayList::class.java.classLoader),
            parcel.readInt(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(playList, flags)
        parcel.writeInt(score)
        parcel.writeString(level)
        parcel.writeByte(if (isRightOption) 1 else 0)
        parcel.writeByte(if (isBonus) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable machinery finds it as the static creator field.
     */
    companion object CREATOR : Parcelable.Creator<RightOptionDetails> {
        override fun createFromParcel(parcel: Parcel): RightOptionDetails {
            return RightOptionDetails(parcel)
        }

        override fun newArray(size: Int): Array<RightOptionDetails?> {
            return arrayOfNulls(size)
        }
    }
}
