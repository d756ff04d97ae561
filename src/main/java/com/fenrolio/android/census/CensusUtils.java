/*
 * Deactivates a patient locally and queues the change for sync, in a fixed order: pick the room to
 * keep, build an encrypted copy, write its census-group changes in one batch, record local change
 * entries, start a sync, refresh the patient caches and broadcast a local data change marked as a
 * discharge. Each failing step logs and returns, so the steps after it never run.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.database.SQLException;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.CensusGroup;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientUpdatedChange;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.util.EncryptionUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of static helper methods to support the census ui
 */
public class CensusUtils {

    public static void deactivatePatient(final Patient patient, final Long groupIdOrNullIfNoGroup, final Context context) {
        final Context applicationContext = context.getApplicationContext();

        boolean isSingleCensus;
        long[] deactivatedCensusGroupIds = null;
        isSingleCensus = !PMDUtils.isMultiCensus(context);

        // In single census the room is cleared only when the patient is active. In multi-census it
        // is cleared when the patient is in at most one accessible group, for example a count of 1
        // gives "" while a count of 2 keeps the room.
        String room = patient.getRoom();
        if (isSingleCensus) {
            if (patient.isActive()) {
               room = "";
            }
        } else {
            // If the patient is only in one group to which you have access
            // send an empty room.
            if (DatabaseHelper.get().getCensusGroups().getCountOfPatientCensusGroups(applicationContext, patient.getId()) <= 1) {
                // This patient is not in any other group that we have access to.  Clear the room number.
                room = "";
            }
        }

        // Single census uses no group. Multi-census builds one from the given id, the patient id
        // and the rounding provider, and records that id for the broadcast.
        final CensusGroup group;
        if (isSingleCensus) {
            group = null;
        } else {
            if (groupIdOrNullIfNoGroup != null) {
                group = new CensusGroup(
                        groupIdOrNullIfNoGroup,
                        patient.getId(),
                        patient.getRoundingProviderId()
                );
                deactivatedCensusGroupIds = new long[]{groupIdOrNullIfNoGroup};
            } else {
                // A multi-census call without a group id is logged and returns before anything is
                // written.
                PMDUtils.logError(new IllegalArgumentException("Tried to deactivate a multi-census patient with a null census group"));
                return;
            }
        }

        final Patient modifiedPatient;
        try {
            // The copy keeps the patient's current fields, except the possibly cleared room and
            // false for the flag after the MRN; the SSN is passed as Integer.toString of its int
            // value.
            modifiedPatient = EncryptionUtils.encryptedPatient(
                    Encryption.get(applicationContext),
                    patient.getId(),
                    // populate encrypted values
                    patient.getName(context),
                    patient.getClinicalNote(context),
                    Integer.toString(patient.getSSN(context)),
                    patient.getMrn(),
                    false,
                    patient.getDobRaw(),
                    patient.isMale(),
                    patient.getPcpId(),
                    patient.getPcpNote(),
                    patient.getOwningProviderId(),
                    patient.getCellPhone(),
                    patient.getInviteStatus().getOrdinal(),
                    patient.getRoundingProviderId(),
                    patient.getAdmitDate(),
                    patient.getActivePatientInfo().getDischargeDateMillis(),
                    room,
                    patient.getLocationId(),
                    // populate group(s)
                    null
            );
        } catch (final EncryptionException e) {
            PMDUtils.logError(e, "Could not encrypt data to create a patient to save in the database for deactivation");
            return;
        }

        // The batch is opened under the database mutex, and the finally block always closes it, on
        // success and on SQLException.
        PatientsTableHelper.Inserter inserter = DatabaseHelper.get().getPatients().getBulkInserter(applicationContext);
        inserter.beginBatchAfterGettingDatabaseMutex();
        try {
            // Stays null in single census; in multi-census it holds just the one group, keyed by
            // its id, against an empty map for the other argument.
            Map<Long, CensusGroup> associatedGroups = null;
            if (group != null) {
                associatedGroups = new HashMap<>();
                associatedGroups.put(group.getId(), group);
            }
            modifiedPatient.insertOrUpdateCensusGroupsChanges(
                    inserter,
                    context,
                    new HashMap<Long, CensusGroup>(),
                    associatedGroups
            );
        } catch (final SQLException exception) {
            PMDUtils.logError(exception, "Error trying to store a patient deactivation in the local database.");
            // Returning here still runs the finally block, so the batch is closed before the
            // method exits.
            return;
        } finally {
            inserter.endBatchBeforeReleasingDatabaseMutex();
        }


        final Patient patientForLocalChanges;
        // In multi-census the change record carries the group, passed with false for deactivation;
        // in single census the encrypted copy is used as is.
        if (group != null) {
            // if it is multi census attach the deactivated group
            patientForLocalChanges = modifiedPatient.cloneWithNewCensusGroupForActivationOrDeactivation(
                    group,
                    false
            );
        } else {
            patientForLocalChanges = modifiedPatient;
        }

        try {
            // Every change record is built from patientForLocalChanges with the value 8 and
            // inserted as a single record.
            PatientUpdatedChange localChange = new PatientUpdatedChange(
                    patientForLocalChanges,
                    applicationContext,
                    8
            );
            DatabaseHelper.get().getLocalChanges()
                    .getBulkInserter(applicationContext)
                    .insertSingleRecord(localChange);
        } catch (final IOException e) {
            PMDUtils.logError(e, "Error trying to serialize deactivated patient.");
            return;
        }

        // Only in multi-census, a second record is inserted from the same patient and the same
        // value 8.
        if (group != null) {
            // Also update group membership information
            try {
                PatientUpdatedChange localChange = new PatientUpdatedChange(
                        patientForLocalChanges,
                        applicationContext,
                        8
                );
                DatabaseHelper.get().getLocalChanges()
                        .getBulkInserter(applicationContext)
                        .insertSingleRecord(localChange);
            } catch (final IOException e) {
                PMDUtils.logError(e, "Error trying to serialize created/updated patient for sync as user is deactivating");
                return;
            }
        }

        // Sync starts only after the local change records exist; the patient cache and the active
        // patients count are then reloaded from the database.
        SyncActions.syncNow(context);

        // Refresh the cached patients
        DatabaseHelper.get().getPatients().refreshCache(applicationContext);

        // Need to make sure the active patients count is accurate
        DatabaseHelper.get().getPatients().getActivePatients(context, PatientsTableHelper.FORCE_REFRESH_FROM_DATABASE, null);


        // Marks the change as a discharge that needs a reload from the database, with no location
        // change and no new patient; the group ids are null in single census.
        LocalDataChangeIntentHelper changeIntentHelper = new LocalDataChangeIntentHelper(patient.getId())
                .withLocationOrRoundingOrOwningChange(false)
                .withWasDischarge(true)
                .withNeedsPatientReloadFromDb(true)
                .withDeactivatedCensusGroups(deactivatedCensusGroupIds)
                .withDidCreatePatient(false);

        changeIntentHelper.sendBroadcast(applicationContext);
    }
}
