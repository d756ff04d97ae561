/*
 * Builds Patient records with names and SSN encrypted by the given Encryption, converting dates to
 * epoch millis at the start of the day in the profile time zone. The LocalDate overload converts
 * memberDate and delegates to the long overload, which fills in a default birthdate. Encryption
 * failures propagate as EncryptionException, and no Patient is built.
 */
package com.fenrolio.android.util;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public class EncryptionUtils {
    public static Patient encryptedPatient(
            Encryption encryption, long localDatabaseId, String lastName,
            String firstName, String ssn, String phone, boolean isActive,
            long primaryCLinicianId, boolean hasConsentForm, long practiceId, String state,
            long careLevelId, String allergies, int isaProfile, long ihsFacilityId,
            LocalDate birthdate, LocalDate memberDate, String rtiMdsVerDesc, long rtiFacilityId, CensusGroup[] censusGroups
    ) throws EncryptionException {
        // memberDate must be non-null here, because it is converted before delegating; only
        // birthdate gets a default.
        return encryptedPatient(encryption, localDatabaseId, lastName, firstName, ssn, phone, isActive, primaryCLinicianId, hasConsentForm, practiceId, state, careLevelId, allergies, isaProfile, ihsFacilityId, birthdate, memberDate.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone()).getMillis(), rtiMdsVerDesc, rtiFacilityId, censusGroups);
    }

    public static Patient encryptedPatient(
            Encryption encryption, long localDatabaseId, String lastName, String firstName,
            String ssn, String phone, boolean isActive, long primaryCLinicianId,
            boolean hasConsentForm, long practiceId, String state, long careLevelId,
            String allergies, int isaProfile, long ihsFacilityId, LocalDate birthdate,
            long memberDate, String rtiMdsVerDesc, long rtiFacilityId, CensusGroup[] censusGroups) throws EncryptionException {
        // A null birthdate is replaced by the unknown-date value before conversion, so the
        // conversion below never sees null.
        if (birthdate == null) {
            birthdate = PMDUtils.getUnknownDate();
        }
        // Besides the encrypted last name, its first four characters are stored in plain text:
        // "Smithers" keeps "Smit", and a shorter name such as "Li" is kept whole. Dashes are
        // stripped before the SSN is encrypted, so "12-345" is encrypted as "12345". Phone, state
        // and allergies are passed through unencrypted.
        return new Patient(
                localDatabaseId,
                encryption.encrypt(lastName),
                StringUtils.left(lastName, 4),
                encryption.encrypt(firstName),
                encryption.encrypt(StringUtils.remove(ssn, '-')),
                phone,
                isActive,
                primaryCLinicianId,
                hasConsentForm,
                practiceId,
                state,
                careLevelId,
                allergies,
                isaProfile,
                ihsFacilityId,
                birthdate.toDateTimeAtStartOfDay(PMDUtils.getProfileTimeZone()).getMillis(),
                memberDate,
                rtiMdsVerDesc,
                rtiFacilityId,
                censusGroups
        );
    }
}
