/*
 * Packs a care person into a byte array for a sync change and hands it to LocalChange. The bytes
 * are a fixed sequence of big-endian values written through DataOutputStream. The name is appended
 * at the end only when the profile id equals CarePerson.providerRelationship.
 */
package com.fenrolio.android.data;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CareTeamUpdatedChange extends LocalChange
{
    // Constructors

    public CareTeamUpdatedChange(final CarePerson updatedCarePerson, Context aContext)
            throws IOException
    {
        // The serializer runs before super, so a write failure surfaces as an IOException from
        // this constructor.
        super (createSerializedByteArrayForSync(updatedCarePerson.getPatientID(),
            updatedCarePerson.getProfileID(),
            updatedCarePerson.getRelationshipType(),
            updatedCarePerson.getName(),
            aContext));
    }


     // Methods

    private static byte[] createSerializedByteArrayForSync(final long patientId,
        final long profileId,
        final int relationshipType,
        final String name,
        final Context aContext)
            throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bos);
        s.writeInt(CarePerson.PATIENT_CARE_TEAM_UPDATE);
        s.writeInt(0);                        // message server Id
        // Narrowed to a 4-byte int to fit the packet layout.
        s.writeInt((int) patientId);         // Patient server Id
        s.writeBoolean(false);                // Removed flag
        s.writeInt(relationshipType);        // relationship type
        s.writeLong(profileId);             // profile server Id
        // Mirrors CarePerson.createFromData, which reads a name only for profile id 1.
        if (profileId == CarePerson.providerRelationship) {
            PMDUtils.writeBytesForSync(s, name);
        }
        byte[] bytes = bos.toByteArray();

        return bytes;
    }
}
