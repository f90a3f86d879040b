/*
 * Holds registration details and makes them Parcelable so they can pass between Android
 * components. The parcel constructor and writeToParcel must keep the same field order.
 */
package com.dalvivik.gaanapehchana.models.request

import android.os.Parcel
import android.os.Parcelable

data class RegisterRequest(
        val fullname: String?,
        var email: String?,
        val password: String?,
        val source: String,
        val authid: String?,
        val image: String?) : Parcelable {
    /**
     * Reads the six strings in the same order writeToParcel writes them, and reordering only one
     * side moves values into the wrong properties. source is non-null, so the !! holds for parcels
     * this class wrote.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullname)
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(source)
        parcel.writeString(authid)
        parcel.writeString(image)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this creator to rebuild instances and arrays from parcels.
     */
    companion object CREATOR : Parcelable.Creator<RegisterRequest> {
        override fun createFromParcel(parcel: Parcel): RegisterRequest {
            return RegisterRequest(parcel)
        }

        override fun newArray(size: Int): Array<RegisterRequest?> {
            return arrayOfNulls(size)
        }
    }
}
