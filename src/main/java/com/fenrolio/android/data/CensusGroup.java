/*
 * Ties a census group id to a patient and a profile. It can be passed between Android components
 * as a Parcelable or read from a cursor. Parcel reading, parcel writing and the cursor all use the
 * order group, patient, profile, and these must stay aligned. getId returns the group id, and
 * compareTo orders by the text of toString ignoring case.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

public final class CensusGroup extends DatabaseInsertable implements Parcelable, Serializable, LocallyEditable, Comparable<CensusGroup>
{
   // Fields
   private static final long    serialVersionUID = 1L;
   
   private final long groupId;
   private final long profileId;
   private final long patientId;

   // Constructors
   public CensusGroup(long gId, long patientId, long pId)
   {
      this.groupId = gId;
      this.profileId = pId;
      this.patientId = patientId;
   }
   
   /**
    * Reads must follow the exact order that writeToParcel writes, or values land in the wrong
    * fields.
    */
   protected CensusGroup(Parcel in) {
      groupId = in.readLong();
      patientId = in.readLong();
      profileId = in.readLong();
   }

   /**
    * Required by Parcelable so the platform can rebuild instances and arrays.
    */
   public static final Creator<CensusGroup> CREATOR = new Creator<CensusGroup>() {
      @Override
      public CensusGroup createFromParcel(Parcel in) {
         return new CensusGroup(in);
      }

      @Override
      public CensusGroup[] newArray(int size) {
         return new CensusGroup[size];
      }
   };

   // Methods

   @Override
   public final void prepareInsertQuery(final SQLiteStatement sl)
   {
   }

   @Override
   public final void prepareDeleteQuery(final SQLiteStatement sl)
   {
   }
   
   @Override
   public long getId()
   {
      return groupId;
   }

   
   @Override
   public final String toString()
   {
      // Puts profile before patient, unlike the parcel and cursor order.
      StringBuilder aStringBuilder = new StringBuilder();
      aStringBuilder.append(groupId);
      aStringBuilder.append(" ");
      aStringBuilder.append(profileId);
      aStringBuilder.append(" ");
      aStringBuilder.append(patientId);
      return aStringBuilder.toString();
   }

   @Override
   public final int compareTo(CensusGroup another)
   {
      if (another == null)
         return 1;

      // Because the text is compared, group 10 sorts before group 9.
      return toString().compareToIgnoreCase(another.toString());
   }


   public long getPatientId() {
      return patientId;
   }

   public long getProfileId() {
      return profileId;
   }

   public static final CensusGroup createFromCursor(Cursor c)
   {
      final CensusGroup aGroup = new CensusGroup(
            c.getLong(0), // groupId
            c.getLong(1), // patientId
            c.getLong(2)); // profileId
      return aGroup;
   }

   @Override
   public int describeContents() {
      // No file descriptors are written, so 0.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int i) {
      parcel.writeLong(groupId);
      parcel.writeLong(patientId);
      parcel.writeLong(profileId);
   }
}
