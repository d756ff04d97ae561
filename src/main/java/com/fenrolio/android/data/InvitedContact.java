/*
 * Holds the details of a contact to invite, with a validity flag computed once from the phone and
 * name fields when the object is built. It can travel between Android components as a Parcelable,
 * with fields written and read in one fixed order, and the stored validity flag is carried across
 * rather than recomputed.
 */
package com.fenrolio.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class InvitedContact implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	private final String firstName;
    private final String lastName;
    private final int type;
    private final long communityId;
    private final String phone;
    private final boolean patientSex;
    private final long patientDob;
    private final boolean isValid;

    public InvitedContact(final String phone, final String firstName, final String lastName, final int type,
                          long communityId, boolean patientSex, long patientDob) {
    	this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.type = type;
        this.communityId = communityId;
        this.patientSex = patientSex;
        this.patientDob = patientDob;
        // Computed last, after phone and both names are set, since validate reads them.
        this.isValid = validate();
    }

    /**
     * Blank means null, empty or whitespace only, so a phone of " " makes the contact invalid;
     * type, community, sex and birth date are not checked.
     */
    private boolean validate() {
        return !StringUtils.isBlank(phone) && !StringUtils.isBlank(firstName) && !StringUtils.isBlank(lastName);
    }

    /**
     * Last name first with a comma; Jane Doe gives "Doe, Jane".
     */
    private static String getFullName (final String firstName, final String lastName) {
    	return lastName + ", " + firstName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other would
     * shift every later field.
     */
    protected InvitedContact(final Parcel in) {
        phone = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        type = in.readInt();
        communityId = in.readLong();
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        patientSex = in.readByte() != 0;
        patientDob = in.readLong();
        isValid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(phone);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(type);
        dest.writeLong(communityId);
        dest.writeByte((byte) (patientSex ? 1 : 0));
        dest.writeLong(patientDob);
        dest.writeByte((byte) (isValid ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<InvitedContact> CREATOR = new Parcelable.Creator<InvitedContact>() {
        @Override
        public InvitedContact createFromParcel(final Parcel in) {
            return new InvitedContact(in);
        }

        @Override
        public InvitedContact[] newArray(final int size) {
            return new InvitedContact[size];
        }
    };

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getType() {
        return type;
    }

    public long getCommunityId() {
        return communityId;
    }

    public String getPhone() {
        return phone;
    }

    public boolean getSex() {
        return patientSex;
    }

    public long getDob() {
        return patientDob;
    }
    
    public boolean isValid() {
    	return this.isValid;
    }
    
    public String getFullName() {
    	return getFullName(getFirstName(), getLastName());
    }
    
}
