/*
 * Records one care-team link between a patient and a profile, with a relationship type and, for
 * profile id 1, a free-text name. Instances come from a server stream, a cursor or plain values.
 * They are written through the insert binder, which uses the same four-column order the cursor
 * reader expects. Deletion matches patient and relationship type, not profile. toString and
 * compareTo ignore the name, so two people differing only in name compare equal.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

public final class CarePerson extends DatabaseInsertable implements Serializable, Comparable<CarePerson>
{
    // Fields
    private static final long serialVersionUID = 1L;

    private final long patientID;
    private final long profileID;
    private final int relationshipType;
    private final String freeTextName;


    /**
     * Written first by CareTeamUpdatedChange as the change type of a care-team update.
     */
    public static final int PATIENT_CARE_TEAM_UPDATE = 0x00010000;

    /**
     * CareTeamUpdatedChange compares this against the profile id, not the relationship type, to
     * decide whether the name is written.
     */
    public static final int providerRelationship = 1;


    // Constructors

    private CarePerson(final long aPatientId, final long aProfileId, final int aRelationshipType,
                       final String aName)
    {
        patientID = aPatientId;
        profileID = aProfileId;
        relationshipType = aRelationshipType;
        freeTextName = aName;
    }


    // Methods

    @Override
    public final void prepareInsertQuery(final SQLiteStatement sl)
    {
        sl.bindLong(1, patientID);
        sl.bindLong(2, profileID);
        sl.bindLong(3, relationshipType);
        // A null name is stored as an empty string.
        sl.bindString(4, (freeTextName != null) ? freeTextName : "");
    }

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement sl)
    {
        // Only patient and relationship type are bound; the profile id plays no part in matching a
        // delete.
        sl.bindLong(1, patientID);
        sl.bindLong(2, relationshipType);
    }

    public static final CarePerson createFromData(final DataInputStream dis) throws IOException
    {
        // Stream order is the patient id as a 4-byte int widened to long, then the relationship
        // type, then an 8-byte profile id.
        final long aPatientId = dis.readInt();
        final int aRelationshipType = dis.readInt();
        final long aProfileId = dis.readLong();
        // Starts empty, so the name is never null when the profile id is not 1.
        String aText = "";
        // the free text name is only sent for a profile id of 1
        if (aProfileId == 0x00000001) {
            aText = PMDUtils.readServerBytes(dis);
        }
        CarePerson aCarePerson = new CarePerson(aPatientId, // patientId
                aProfileId,          // profileId
                aRelationshipType,   // relationshipType
                aText);    // name
        return aCarePerson;
    }

    /**
     * Creates an easy comparable {@link CarePerson}, use for compare only, not for sync or any
     * other non-local stuff.
     * @param aPatientId patient id
     * @param aProfileId profile id
     * @param aRelationshipType relationship type
     * @param aName name of profile id
     * @return a "hack" carePerson
     */
    public static final CarePerson createFromValues(final long aPatientId,
                                                    final long aProfileId,
                                                    final int aRelationshipType,
                                                    final String aName) {
        final CarePerson aCarePerson = new CarePerson(aPatientId, // patientId
                aProfileId,   // profileId
                aRelationshipType,    // relationshipType
                aName);
        return aCarePerson;
    }

    @Override
    public final long getId()
    {
        throw new NotImplementedException();
    }

    public final long getPatientID()
    {
        return patientID;
    }

    public final long getProfileID()
    {
        return profileID;
    }

    public final int getRelationshipType()
    {
        return relationshipType;
    }

    public final String getName()
    {
        return freeTextName;
    }

    public static final CarePerson createFromCursor(Cursor c)
    {
        // Columns 0 to 3 match the bind order of prepareInsertQuery.
        final CarePerson aCarePerson = new CarePerson(c.getLong(0), // patientId
                c.getLong(1), // profileId
                c.getInt(2),  // relationshipType
                c.getString(3)); // freeTextName
        return aCarePerson;
    }

    @Override
    public final String toString()
    {
        // Leaves out the name, and compareTo relies on this text.
        StringBuilder sb = new StringBuilder();
        sb.append(getPatientID());
        sb.append(" ");
        sb.append(getProfileID());
        sb.append(" ");
        sb.append(getRelationshipType());
        return sb.toString();
    }

    @Override
    public final int compareTo(final CarePerson another)
    {
        if (another == null)
        {
            return 1;
        }
        // Comparison is textual, not numeric. Patient 10 gives "10 ..." and patient 9 gives "9
        // ...", and since '1' precedes '9', patient 10 sorts first.
        return toString().compareToIgnoreCase(another.toString());
    }

}
