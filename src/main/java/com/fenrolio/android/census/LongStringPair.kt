/*
 * Parcelable holder for one Long and one String, written to and read from a Parcel in the same
 * field order.
 */
package com.fenrolio.android.census

import android.os.Parcel
import android.os.Parcelable

/** A pair of a long and a string. Parcelable. */
open class LongStringPair(val long: Long, val string: String) : Parcelable {
    /**
     * Reads must follow the order used by writeToParcel, long first and then string; a null string
     * throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(long)
        parcel.writeString(string)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks this companion up by the name CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<LongStringPair> {
        override fun createFromParcel(parcel: Parcel): LongStringPair {
            return LongStringPair(parcel)
        }

        override fun newArray(size: Int): Array<LongStringPair?> {
            return arrayOfNulls(size)
        }
    }
}
