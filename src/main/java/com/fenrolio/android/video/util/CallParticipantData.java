/*
 * Describes one call participant for display and passes it between Android components as a Parcel.
 * The constructor and writeToParcel must read and write fields in the same order, with patient ids
 * stored as a count followed by a long array. compareTo orders participants by connection state
 * text, then by display name.
 */
package com.fenrolio.android.video.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collection;

public class CallParticipantData implements Parcelable, Comparable
{
    private ServerCallParticipant participantInfo;
    private String displayName;
    private boolean isPending;
    private boolean hasLeft;
    private boolean isPatient;
    private Collection<Long> patientIds;
    private boolean isProvider;
    private boolean isDisplayPrioritized;
    private boolean isLeading;
    private boolean isMe;
    private String connectionStateDisplay;
    private boolean isGroupCallingCompatible;

    /**
     * Restores fields in exactly the order writeToParcel emits them; changing one side without the
     * other shifts every later field.
     */
    protected CallParticipantData(Parcel in) {
        participantInfo = in.readParcelable(ServerCallParticipant.class.getClassLoader());
        displayName = in.readString();
        isPending = in.readByte() != 0;
        hasLeft = in.readByte() != 0;
        isPatient = in.readByte() != 0;
        int patientIdSize = in.readInt();
        // A zero count means no array follows, so an empty list is created without reading;
        // otherwise readLongArray needs an array of exactly the written length.
        if (patientIdSize == 0) {
            patientIds = new ArrayList<>();
        } else {
            long[] patientLongs = new long[patientIdSize];
            in.readLongArray(patientLongs);
            patientIds = new ArrayList<>(patientIdSize);
            for (long patientLong : patientLongs) {
                patientIds.add(patientLong);
            }
        }
        isProvider = in.readByte() != 0;
        isDisplayPrioritized = in.readByte() != 0;
        isLeading = in.readByte() != 0;
        isMe = in.readByte() != 0;
        connectionStateDisplay = in.readString();
        isGroupCallingCompatible = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(participantInfo, 0);
        dest.writeString(displayName);
        dest.writeByte((byte) (isPending ? 1 : 0));
        dest.writeByte((byte) (hasLeft ? 1 : 0));
        dest.writeByte((byte) (isPatient ? 1 : 0));
        // patientIds must be non-null here; an empty list writes only the count 0, matching the
        // reader's shortcut.
        if (patientIds.isEmpty()) {
            dest.writeInt(0);
        } else {
            long[] temp = Longs.toArray(patientIds);
            dest.writeInt(temp.length);
            dest.writeLongArray(temp);
        }
        dest.writeByte((byte) (isProvider ? 1 : 0));
        dest.writeByte((byte) (isDisplayPrioritized ? 1 : 0));
        dest.writeByte((byte) (isLeading ? 1 : 0));
        dest.writeByte((byte) (isMe ? 1 : 0));
        dest.writeString(connectionStateDisplay);
        dest.writeByte((byte) (isGroupCallingCompatible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallParticipantData> CREATOR = new Creator<CallParticipantData>() {
        @Override
        public CallParticipantData createFromParcel(Parcel in) {
            return new CallParticipantData(in);
        }

        @Override
        public CallParticipantData[] newArray(int size) {
            return new CallParticipantData[size];
        }
    };

    /**
     * Returns -1 for an object of any other class, placing this one first. Example: states
     * "Connected" and "Ringing" differ, so "Connected" comes first; equal states fall back to
     * display name order. Both strings must be non-null on both objects.
     */
    @Override
    public int compareTo(Object t1) {
        if (!t1.getClass().equals(CallParticipantData.class)) {
            return -1;
        }

        CallParticipantData data1 = (CallParticipantData) t1;
        if (!getConnectionStateDisplay().equals(data1.getConnectionStateDisplay())) {
            return getConnectionStateDisplay().compareTo(data1.getConnectionStateDisplay());
        }

        return getDisplayName().compareTo(data1.getDisplayName());
    }

    public ServerCallParticipant getParticipantInfo() {
        return participantInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPending() {
        return isPending;
    }

    public boolean isHasLeft() {
        return hasLeft;
    }

    public boolean isPatient() {
        return isPatient;
    }

    public Collection<Long> getPatientIds() {
        return patientIds;
    }

    public boolean isProvider() {
        return isProvider;
    }

    public boolean isDisplayPrioritized() {
        return isDisplayPrioritized;
    }

    public boolean isLeading()  {
        return isLeading;
    }

    public boolean isMe() {
        return isMe;
    }

    public String getConnectionStateDisplay() {
        return connectionStateDisplay;
    }

    public boolean isGroupCallingCompatible() {
        return isGroupCallingCompatible;
    }
}
