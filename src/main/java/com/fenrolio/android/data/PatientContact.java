/*
 * Holds an immutable patient contact that can be passed as a Parcelable or a Serializable. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them: three
 * strings, a long and an int for the status.
 */
package com.fenrolio.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolio.android.PatientInviteStatus;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PatientContact implements Serializable, Parcelable {

    private final String firstName;
    private final String lastName;
    private final String phone;
    private final long patientId;
    private final PatientInviteStatus patientInviteStatus;

    public PatientContact(String firstName,
                   String lastName,
                   String phone,
                   long patientId,
                   PatientInviteStatus patientInviteStatus) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.patientId = patientId;
        this.patientInviteStatus = patientInviteStatus;
    }

    protected PatientContact(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.phone = in.readString();
        this.patientId = in.readLong();
        // The status is restored by indexing values() with the int written by getOrdinal(), so
        // this works only while getOrdinal equals the constant's position in the enum.
        this.patientInviteStatus = PatientInviteStatus.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.phone);
        dest.writeLong(this.patientId);
        // A null status throws here.
        dest.writeInt(this.patientInviteStatus.getOrdinal());
    }

    public static final Creator<PatientContact> CREATOR = new Creator<PatientContact>() {
        @Override
        public PatientContact createFromParcel(Parcel source) {
            return new PatientContact(source);
        }
        @Override
        public PatientContact[] newArray(int size) {
            return new PatientContact[size];
        }
    };

    /**
     * Produces "Last, First", for example "Doe, Jane"; a null part shows up as "null".
     */
    private static String getFullName(String firstName, String lastName) {
        return lastName + ", " + firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public long getPatientId() {
        return patientId;
    }

    public PatientInviteStatus getPatientInviteStatus() {
        return patientInviteStatus;
    }

    public String getFullName() {
        return getFullName(getFirstName(), getLastName());
    }

    /**
     * INACTIVE and PENDING both count as pending, and a null status gives false.
     */
    public boolean isPending() {
        return PatientInviteStatus.INACTIVE.equals(patientInviteStatus) || PatientInviteStatus.PENDING.equals(patientInviteStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The invite status is not included in this text.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("firstName", firstName)
                .append("lastName", lastName)
                .append("phone", phone)
                .append("patientId", patientId)
                .toString();
    }
}
