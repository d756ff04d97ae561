/*
 * Immutable record of a patient's active stay: rounding provider id, admit and discharge times in
 * milliseconds, room and location id. It can travel in a Parcel through CREATOR and writeToParcel,
 * or through Java serialization, and its getters mirror the public final fields.
 */
package com.fenrolio.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class ActivePatientInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    public final long roundingProviderId;
    public final long admitDateMillis;
    public final long dischargeDateMillis;
    public final String room;
    public final long locationId;
    /**
     * Rebuilds instances through the Parcel constructor; newArray returns an array of nulls of the
     * given size.
     */
    public static final Creator<ActivePatientInfo> CREATOR = new Creator<ActivePatientInfo>() {
        @Override
        public ActivePatientInfo createFromParcel(Parcel in) {
            return new ActivePatientInfo(in);
        }

        @Override
        public ActivePatientInfo[] newArray(int size) {
            return new ActivePatientInfo[size];
        }
    };

    public ActivePatientInfo(final long roundingProviderId, long admitDateMillis, long dischargeDateMillis, final String room, final long locationId) {
        this.roundingProviderId = roundingProviderId;
        this.admitDateMillis = admitDateMillis;
        this.dischargeDateMillis = dischargeDateMillis;
        this.room = room;
        this.locationId = locationId;
    }

    /**
     * Must read in exactly the order writeToParcel writes: three longs, the room string, then the
     * location long. Changing one side without the other shifts every later field.
     */
    protected ActivePatientInfo(final Parcel in) {
        roundingProviderId = in.readLong();
        admitDateMillis = in.readLong();
        dischargeDateMillis = in.readLong();
        room = in.readString();
        locationId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(roundingProviderId);
        dest.writeLong(admitDateMillis);
        dest.writeLong(dischargeDateMillis);
        dest.writeString(room);
        dest.writeLong(locationId);
    }

    public final String getRoom() {
        return room;
    }

    public final long getRoundingProviderId() {
        return roundingProviderId;
    }

    public final long getLocationId() {
        return locationId;
    }


    public long getAdmitDateMillis() {
        return admitDateMillis;
    }

    public long getDischargeDateMillis() {
        return dischargeDateMillis;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
