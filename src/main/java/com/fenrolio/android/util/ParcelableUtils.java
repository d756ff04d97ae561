package com.fenrolio.android.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes and back, e.g. to carry it in an Intent as a byte array. The bytes
 * are only meant to be read back by the same build of the app.
 */
public class ParcelableUtils {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null bytes give null.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
