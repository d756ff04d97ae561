/*
 * Reads the server's records for one data type from a stream and writes them to the local database
 * inside a BulkInserter batch. handleAllRecordsFromServer is the entry point. It checks the table
 * helper and the kill state, then opens a batch. For preferences or unique ids it reads one
 * record; for charge codes it goes through readServerProcedures; for every other type it runs the
 * counted loop in readServerChanges. Each record passes through handleSingleRecord, which handles
 * deletions inline and hands other records to handleNewRecordFromServer. While reading, per-type
 * lists (patients, practices, conversation ids, pending attachments, deleted message ids, question
 * patient ids) are filled, and a cleanup pass that runs only after a successful batch consumes
 * them to update contacts, attachments and caches.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.database.SQLException;

import com.fenrolio.android.PatientInviteStatus;
import com.fenrolio.android.common.PMDSyncUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.AwayMessage;
import com.fenrolio.android.data.CarePerson;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.ChargeCodeGroupingEntry;
import com.fenrolio.android.data.ChargeCodeGroupingMemberEntry;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.data.Edit;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.Location;
import com.fenrolio.android.data.Modifier;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PendingAttachment;
import com.fenrolio.android.data.Practice;
import com.fenrolio.android.data.Preferences;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.data.Referral;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.UniqueIds;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.json.QuestionDownloadJson;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.ChargeCodeGroupingsTableHelper;
import com.fenrolio.android.database.ContactsTableHelper;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.database.QuestionsTableHelper;
import com.fenrolio.android.database.TableHelper;
import com.fenrolio.android.singletons.Singletons;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Reads data from the server, and inserts it into the appropriate database table.
 */
public class DataPipe {
    private static final String LOG_TAG = "DataPipe";

    /**
     * Selects the table helper and the branch taken in every switch below; compared against the
     * SyncFetchIntentService.DATABASE_* constants.
     */
    private final int dataType;
    /**
     * Checked for null in handleAllRecordsFromServer, which fails before reading anything from the
     * stream when no helper was found for dataType.
     */
    private final TableHelper helper;
    private final Context context;
    /**
     * True only for the types listed in isAllInOneSync, whose records each begin with a boolean
     * deleted flag; for the other types no flag is read and every record is handled as new.
     */
    private final boolean readDeleted;
    /**
     * Passed on to the inserter and to the model insert methods; for messages it also skips the
     * per-message conversation update, and for questions it inserts without looking up an existing
     * row.
     */
    private final boolean isInitialSync;

    // special lists for certain data types
    private final List<UpdatedPatient> patients;
    /**
     * Profiles whose contact type is a practice are held here instead of being inserted as
     * profiles, then inserted into the practices table during the profiles cleanup.
     */
    private final List<Practice> practices;
    /**
     * Set of conversation id strings touched by new or deleted messages, so each conversation's
     * cache is refreshed once in the messages cleanup however many of its messages arrived.
     */
    private final Set<String> conversationIds;
    /**
     * Attachments returned by message insertion; they become Attachment rows only in the messages
     * cleanup, after the messages batch has ended successfully.
     */
    private final List<PendingAttachment> pendingAttachments;
    /**
     * Server ids of messages marked deleted; used in the messages cleanup to delete the files of
     * their attachments.
     */
    private final List<Long> deletedMessageIds;
    /**
     * Patient ids of downloaded questions, a set so duplicates collapse; limits the questions
     * cache refresh to those patients.
     */
    private final Set<Long> questionPatientIds;

    /**
     * Constructs a DataPipe, with the state necessary to process all records of a certain data type
     *
     * @param dataType Type of data to be handled
     */
    public DataPipe(int dataType, Context context, boolean isInitialSync) throws SyncException {
        this.dataType = dataType;
        // isAllInOneSync reads this.dataType, so this assignment has to stay after dataType is
        // set.
        this.readDeleted = !isAllInOneSync();
        this.isInitialSync = isInitialSync;
        // Can yield null for a type with no helper; construction still succeeds and the failure
        // surfaces in handleAllRecordsFromServer.
        this.helper = DatabaseHelper.get().getHelper(dataType);
        this.context = context;
        this.patients = new ArrayList<>();
        this.practices = new ArrayList<>();
        this.conversationIds = new HashSet<>();
        this.pendingAttachments = new ArrayList<>();
        this.deletedMessageIds = new ArrayList<>();
        this.questionPatientIds = new HashSet<>();
    }

    /**
     * Reads a new or deleted record for the type of data handled by this DataPipe from the data stream <b>in</b>, forwarding
     * to handleNewRecordFromServer for records that are not deleted
     *
     * @throws IOException
     * @throws StreamException
     * @throws SyncException
     * @throws EncryptionException
     */
    private final List<Integer> handleSingleRecord(DataInputStream in, BulkInserter bulkInserter) throws IOException, StreamException, SyncException, EncryptionException {
        // When readDeleted is false no byte is consumed here and the record is always treated as
        // new.
        boolean isDeleted = false;
        if (readDeleted) {
            //check to see if the record has been deleted
            isDeleted = in.readBoolean();
        }
        List<Integer> extraDataTypesDownloaded = new ArrayList<>();
        // The deleted id is an int on the wire, widened to long for the model constructors.
        long id = 0;
        DatabaseInsertable obj;
        if (isDeleted) {
            //get the ID so we can delete the record
            id = in.readInt();
            // Each branch must read exactly the fields the server sends after the id for that
            // type; reading too few or too many shifts every following record in the stream.
            switch (dataType) {
                // A deleted referral needs only its id; the object is removed by the generic
                // deleteRecord call after the switch.
                case SyncFetchIntentService.DATABASE_REFERRALS: // referrals
                    obj = new Referral(id);
                    break;
                case SyncFetchIntentService.DATABASE_VISITS: // visits
                    // The visit's rows are removed only when the visit exists locally; obj stays
                    // null so the generic delete is skipped.
                    if (bulkInserter.doesObjectExist(id)) {
                        new Visit(id).deleteRecords(bulkInserter.getCompiledDeleteStatements());
                    }
                    obj = null;
                    break;
                case SyncFetchIntentService.DATABASE_LOCATIONS: // locations
                    // The location factory reads the rest of the deleted location from the stream
                    // with the deleted status set, and the result is removed by the generic delete
                    // below.
                    obj = Location.createFromDataIncludingDeletedStatus(in, id, isDeleted);
                    break;
                case SyncFetchIntentService.DATABASE_PATIENTS: // patients
                    // The patient row is removed now and queued as a deletion so the cleanup can
                    // drop the matching contact and flag active patients.
                    new Patient(id).deleteRecord(bulkInserter);
                    patients.add(UpdatedPatient.forDeletion(id));
                    obj = null;
                    break;
                case SyncFetchIntentService.DATABASE_APPOINTMENTS: // appointments
                    new Appointment(id).deleteRecords(bulkInserter.getCompiledDeleteStatements());
                    obj = null;
                    break;
                case SyncFetchIntentService.DATABASE_CARETEAM: // care team
                    // A deleted care-team record carries one more int after the id, passed as the
                    // third value to createFromValues with 0L and an empty string for the others.
                    obj = CarePerson.createFromValues(id, 0L, in.readInt(), "");
                    break;
                case SyncFetchIntentService.DATABASE_MESSAGES: // messages
                    // The message row is marked deleted rather than removed, and its id is kept
                    // for attachment file cleanup; after the id the stream holds the conversation
                    // id, closed-by and charting patient longs, in that order.
                    bulkInserter.updateMessageMarkAsDeletedWithOpenBatch(id);
                    deletedMessageIds.add(id);
                    long conversationId = in.readLong();
                    String convoIdString = bulkInserter.getGroupOrRegularConversationSelectByConvoId(context, conversationId);
                    // A blank conversation string is left out of the refresh set, but the
                    // conversation update below still runs with it.
                    if (!StringUtils.isBlank(convoIdString)) {
                        conversationIds.add(convoIdString);
                    }
                    long closedBy = in.readLong();
                    long chartingPatient = in.readLong();
                    // When both values are zero or negative the conversation's closed-by is reset
                    // to 0 and no patient-meta block is read; otherwise a meta block follows and
                    // must be consumed, e.g. closedBy 0 and chartingPatient 57 reads, encrypts and
                    // stores the meta.
                    if (chartingPatient <= 0 && closedBy <= 0) {
                        bulkInserter.updateConversationClosedByWithOpenBatch(conversationId, 0L);
                    } else {
                        byte[] patientMeta = null;
                        // readServerBytes consumes the meta block before encryption, so an
                        // encryption failure only logs and stores null meta without
                        // desynchronising the stream.
                        try {
                            patientMeta = Encryption.get(context).encrypt(PMDUtils.readServerBytes(in));
                        } catch (EncryptionException e) {
                            PMDUtils.logError(e, "Could not encrypt with patient meta " + id);
                        }
                        bulkInserter.updateConversationWithPatientInfoWithOpenBatch(convoIdString, chartingPatient, closedBy, patientMeta);
                    }
                    obj = null;
                    break;
                default:
                    // Reached for any data type with no deletion branch above; the SyncException
                    // ends the whole record loop and marks the batch unsuccessful.
                    throw new SyncException("Unrecognized data type " + dataType);
            }
            // Only referrals, locations and care team set obj; the other branches have already
            // handled their deletion.
            if (obj != null) {
                bulkInserter.deleteRecord(obj);
            }
        } else {
            // Extra data types reported while inserting the new record are returned to the caller,
            // which reports them to PMDSyncUtils.
            extraDataTypesDownloaded.addAll(handleNewRecordFromServer(in, bulkInserter));
        }
        return extraDataTypesDownloaded;
    }

    /**
     * Creates a POJO with the latest data and adds it to the database. The POJO used varies based
     * on the type of data to be handled.
     *
     * @throws IOException
     * @throws StreamException
     * @throws SyncException
     * @throws EncryptionException
     */
    private final List<Integer> handleNewRecordFromServer(DataInputStream in, BulkInserter bulkInserter) throws IOException, StreamException, SyncException, EncryptionException {
        List<Integer> extraDataTypesDownloaded = new ArrayList<>();
        DatabaseInsertable obj = null;
        switch (dataType) {
            // Preferences and UserPreferencesManager read from the same stream in this order;
            // active patients are reported as an extra type so their cache is invalidated in
            // cleanup.
            case SyncFetchIntentService.DATABASE_PREFERENCES: { // preferences
                Preferences pref = Preferences.createFromData(in);
                bulkInserter.insertRecord(pref);
                UserPreferencesManager.saveNewPreferencesFromSyncDown(in, context);
                extraDataTypesDownloaded.add(SyncFetchIntentService.DATABASE_ACTIVE_PATIENTS);
                break;
            }
            case SyncFetchIntentService.DATABASE_REFERRALS: { // referrals
                bulkInserter.insertRecord(Referral.createFromData(in));
                break;
            }
            case SyncFetchIntentService.DATABASE_VISITS: { // visits
                // When no bytes can be read from the stream at this point, the visit record is
                // skipped without reading anything.
                if (in.available() <= 0) {
                    break;
                }
                Visit visit = Visit.createFromData(in, Encryption.get(context));
                visit.insertOrUpdateRecords(bulkInserter, isInitialSync, true);
                break;
            }
            case SyncFetchIntentService.DATABASE_LOCATIONS: // locations
                // New locations use the same factory as deletions, with id 0 and false for the
                // deleted status.
                obj = Location.createFromDataIncludingDeletedStatus(in, 0, false);
                bulkInserter.insertRecord(obj);
                break;
            case SyncFetchIntentService.DATABASE_PATIENTS: // patients
                Patient newPatient = Patient.createFromData(in, Encryption.get(context), context);
                // A patient id of 0 is rejected; the StreamException fails the whole patients
                // batch.
                if (newPatient.getId() == 0)
                    throw new StreamException("Got patient with an ID of 0.");
                // The cast holds because the patients helper's inserter is a
                // PatientsTableHelper.Inserter, the same cast made when the batch is opened.
                newPatient.insertOrUpdateRecord((PatientsTableHelper.Inserter) bulkInserter, context, true);
                patients.add(UpdatedPatient.forAddOrUpdate(newPatient));
                break;
            case SyncFetchIntentService.DATABASE_APPOINTMENTS: { // appointments
                Appointment appointment = Appointment.createFromData(in, Encryption.get(context));
                appointment.insertOrUpdateRecords(bulkInserter, isInitialSync);
                break;
            }
            case SyncFetchIntentService.DATABASE_PROFILES: // profiles
                Profile profile = Profile.createFromData(in);
                // Practice profiles go to the practices list and are inserted only in cleanup, and
                // PRACTICES is reported as an extra type so its cache is invalidated.
                if (profile.getContactType() == ContactType.CONTACT_PRACTICE) {
                    Practice practice = new Practice(profile);
                    practices.add(practice);
                    extraDataTypesDownloaded.add(SyncFetchIntentService.DATABASE_PRACTICES);
                } else {
                    // A -1 insert result counts as failure; SQLException is unchecked, so
                    // handleAllRecordsFromServer catches it as unexpected, ends the batch as
                    // unsuccessful and rethrows it wrapped in a RuntimeException.
                    if (bulkInserter.insertRecord(profile) == -1) {
                        throw new SQLException("Failed to insert a Profile record, result was -1");
                    }
                }
                break;
            case SyncFetchIntentService.DATABASE_PROCEDURES: // charge codes
                obj = ChargeCode.createFromData(in);
                bulkInserter.insertRecord(obj);
                break;
            case SyncFetchIntentService.DATABASE_MESSAGES: // messages
                PMDMessage message = PMDMessage.createFromData(context, in, Encryption.get(context));
                // Inserting the message returns the attachments it carries, queued for the
                // messages cleanup.
                pendingAttachments.addAll(message.insertOrUpdateRecords(context, bulkInserter, isInitialSync));
                conversationIds.add(message.getGroupConvoOrRegularConvoIdString());
                // Only on incremental syncs does each message update its conversation, following
                // the same rule as deletions: closed-by and patient both zero or negative reset
                // closed-by to 0, otherwise the message's own meta bytes are stored.
                if (!isInitialSync) {
                    long messageClosedBy = message.getClosedBy();
                    long messageChartingPatient = message.getWithPatient();
                    if (messageChartingPatient <= 0 && messageClosedBy <= 0) {
                        bulkInserter.updateConversationClosedByWithOpenBatch(message.getConversationId(), 0L);
                    } else {
                        byte[] patientMeta = message.getWithPatientMetaBytes();
                        bulkInserter.updateConversationWithPatientInfoWithOpenBatch(message.getGroupConvoOrRegularConvoIdString(),
                                messageChartingPatient, messageClosedBy, patientMeta);
                    }
                }
                break;
            case SyncFetchIntentService.DATABASE_EDITS: { // edits
                Edit edit = Edit.createFromData(in);
                edit.insertOrUpdateRecords(bulkInserter, isInitialSync);
                break;
            }
            case SyncFetchIntentService.DATABASE_DIAGNOSES: // diagnosis codes
                obj = DiagnosisCode.createFromData(in);
                bulkInserter.insertRecord(obj);
                break;
            case SyncFetchIntentService.DATABASE_MODIFIERS: // modifiers
                obj = Modifier.createFromData(in);
                bulkInserter.insertRecord(obj);
                break;
            case SyncFetchIntentService.DATABASE_TEMPLATES: // templates
                obj = Template.createFromData(in);
                bulkInserter.insertRecord(obj);
                break;
            case SyncFetchIntentService.DATABASE_QUESTIONS: // questions
                // The question payload is a JSON string read from the stream and parsed into
                // QuestionDownloadJson.
                String transmission = PMDUtils.readServerBytes(in);
                QuestionDownloadJson download = PMDUtils.getJSONParser().fromJson(transmission, QuestionDownloadJson.class);
                // An initial sync always inserts with local id 0; otherwise an existing row with
                // the same patient, visit, template and question ids is updated under its local
                // id, and a new row is inserted only when none is found.
                if (isInitialSync) {
                    bulkInserter.insertRecord(com.fenrolio.android.data.Question.createFromData(0L,download, context));
                } else {
                    Question question = bulkInserter.getQuestionByPatientVisitTemplateQuestion(context, download.patientId, download.visitId, download.templateId, download.questionId);
                    if (question != null) {
                        bulkInserter.updateQuestionByLocalId(com.fenrolio.android.data.Question.createFromData(question.getId(),
                                download,
                                context));
                    } else {
                        bulkInserter.insertRecord(com.fenrolio.android.data.Question.createFromData(0L, download, context));
                    }
                }
                // Recorded on every path so the questions cache is refreshed for this patient in
                // cleanup.
                questionPatientIds.add(download.patientId);
                break;
            case SyncFetchIntentService.DATABASE_CARETEAM: { // care team
                obj = CarePerson.createFromData(in);
                // Deleting before inserting replaces any stored row for the same care person
                // instead of adding a second one.
                bulkInserter.deleteRecord((CarePerson) obj);
                bulkInserter.insertRecord(obj);
                break;
            }
            case SyncFetchIntentService.DATABASE_AWAY: { // away messages
                // the leading long is read but not used
                in.readLong();
                obj = AwayMessage.createFromData(in);
                // The away message is replaced by a delete followed by an insert, both through the
                // single-record calls.
                bulkInserter.deleteSingleRecord((AwayMessage) obj);
                bulkInserter.insertSingleRecord(obj);
                break;
            }
            case SyncFetchIntentService.DATABASE_GROUPS: { // groups
                Group group = Group.createFromData(in);
                group.insertOrUpdateRecords(bulkInserter);
                break;
            }
            case SyncFetchIntentService.DATABASE_UNIQUE_IDS: { // unique ids
                // Unique ids are built with the context, then inserted like other plain records.
                obj = UniqueIds.createFromData(in, context);
                bulkInserter.insertRecord(obj);
                break;
            }
            default:
                // Any type without a branch here fails the record and, with it, the batch.
                throw new SyncException("Unrecognized data type " + dataType);
        }
        return extraDataTypesDownloaded;
    }

    /**
     * Returns true if records of the dataType for this DataPipe come without a per-record deleted flag.
     */
    private final boolean isAllInOneSync() {
        // Returns false only for the ten types listed, whose records carry a deleted flag; any
        // other type, such as profiles, edits, diagnoses or templates, returns true and has no
        // deleted flag.
        return dataType != SyncFetchIntentService.DATABASE_LOCATIONS
                && dataType != SyncFetchIntentService.DATABASE_REFERRALS
                && dataType != SyncFetchIntentService.DATABASE_PATIENTS
                && dataType != SyncFetchIntentService.DATABASE_VISITS
                && dataType != SyncFetchIntentService.DATABASE_APPOINTMENTS
                && dataType != SyncFetchIntentService.DATABASE_MESSAGES
                && dataType != SyncFetchIntentService.DATABASE_QUESTIONS
                && dataType != SyncFetchIntentService.DATABASE_CARETEAM
                && dataType != SyncFetchIntentService.DATABASE_AWAY
                && dataType != SyncFetchIntentService.DATABASE_GROUPS;
    }

    /**
     * Handles all records of a certain data type from the server
     *
     * @param in    Stream from the server containing records of a certian data type to synchronize
     * @param context Used to access certain ContentValues, as neeed
     * @param utils  Contains utility methods used by the syncing process
     * @param previousResult  The HandleRecordsResult from the handling of a previous data type, if it exists.
     *                        Only used to describe the failure when this DataPipe has no helper.
     * @throws EncryptionException
     * @throws StreamException
     * @throws IOException
     * @throws SyncException
     */
    public final HandleRecordsResult handleAllRecordsFromServer(DataInputStream in, Context context, PMDSyncUtils utils, HandleRecordsResult previousResult)
            throws EncryptionException, StreamException, IOException, SyncException {
        // Fails before the stream is read, adding the previous pipe's record count and type to the
        // logged message for diagnosis.
        if (helper == null) {
            StringBuilder errorMsg = new StringBuilder("A DataPipe was created with null helper - probably due to unrecognized dataType ").append(dataType);
            if (previousResult == null) {
                errorMsg.append(" - No previous record data");
            } else {
                errorMsg.append(" - Previously handled ").append(previousResult.getRecordCount())
                        .append(" records with data type ").append(previousResult.getDataType());
            }
            String errorMsgStr = errorMsg.toString();
            SyncException realException = new SyncException(errorMsgStr);
            PMDUtils.logError(realException, errorMsgStr);
            throw realException;
        }
        // A sync killed before this point throws SyncAbortException flagged clean, before any
        // batch is opened.
        if (utils.isKilled()) {
            PMDUtils.logComment("Tried to handle records from server, but the sync is already aborted");
            throw new SyncAbortException("Tried to handle records from server, but the sync is already aborted", true);
        }

        Singletons.getLogger().info(LOG_TAG, "Handling records of type: " + dataType);
        // The count of -1 is what callers get for preferences, unique ids and charge codes,
        // because only the readServerChanges branch assigns result.
        HandleRecordsResult result = new HandleRecordsResult(dataType, -1);

        // Shared with the readers, which reset it for every record; the patients cleanup adds to
        // it, and its final contents are reported and invalidated at the end of cleanup.
        Set<Integer> extraDataTypesDownloaded = new HashSet<>();
        // Decides both how the batch is ended and whether cleanup runs; any exception below sets
        // it to false.
        boolean successfully = true;
        try {
            BulkInserter bulkInserter = helper == null ? null : helper.getBulkInserter(context);
            bulkInserter.setIsAllInOneSync(isAllInOneSync());
            bulkInserter.setIsInitialSync(isInitialSync);

            // The batch holds the database mutex from here until it is ended in the inner finally
            // block.
            bulkInserter.beginBatchAfterGettingDatabaseMutex();
            if (dataType == SyncFetchIntentService.DATABASE_PATIENTS) {
                PatientsTableHelper.Inserter patientInserter  = (PatientsTableHelper.Inserter) bulkInserter;
                // The patients inserter has individual updates switched off for the whole bulk
                // pass.
                patientInserter.disableIndividualUpdates();
            }
            try {
                switch (dataType) {
                    // Preferences and unique ids arrive as a single record with no count prefix.
                    case SyncFetchIntentService.DATABASE_PREFERENCES:
                        // no break
                    case SyncFetchIntentService.DATABASE_UNIQUE_IDS:
                        Singletons.getLogger().debug(LOG_TAG, "Handling uniques or preferences");
                        extraDataTypesDownloaded.clear();
                        extraDataTypesDownloaded.addAll(handleSingleRecord(in, bulkInserter));
                        if (extraDataTypesDownloaded.size() > 0) {
                            utils.addDataTypesDownloaded(extraDataTypesDownloaded);
                        }
                        // Preferences are always marked downloaded; unique ids are marked only
                        // through extras they report.
                        if (dataType == SyncFetchIntentService.DATABASE_PREFERENCES) {
                            utils.addDataTypeDownloaded(dataType);
                        }
                        Singletons.getLogger().debug(LOG_TAG, "Finished uniques or preferences");
                        break;
                    case SyncFetchIntentService.DATABASE_PROCEDURES:
                        readServerProcedures(utils, in, bulkInserter, extraDataTypesDownloaded, context);
                        break;
                    default:
                        result = readServerChanges(utils, in, bulkInserter, extraDataTypesDownloaded);
                }
            } catch (EncryptionException | StreamException | IOException | SyncException encException){
                successfully = false;
                if(!(encException instanceof SyncAbortException) || !((SyncAbortException) encException).wasClean()) {
                    // clean aborts are not logged as errors
                    PMDUtils.logError(encException, "Caught an exception while handling server records in DataPipe. DataType: " + dataType);
                }
                throw encException;
            } catch (Exception unexpectedException) {
                successfully = false;
                PMDUtils.logError(unexpectedException, "Caught an unexpected exception while handling server records in DataPipe. DataType: " + dataType);
                throw new RuntimeException(unexpectedException);
            } finally {
                // Runs on every path, so the batch opened above is ended, with its outcome, even
                // when reading throws.
                bulkInserter.endBatchBeforeReleasingDatabaseMutex(successfully);
                Singletons.getLogger().debug(LOG_TAG, "Finished DB batch. Success=" + successfully);
            }
        } finally {
            // After a failure nothing is cleaned up and the exception keeps propagating.
            if (successfully) {
                Singletons.getLogger().info(LOG_TAG, "Starting cleanup for type: " + dataType);
                if (this.helper != null) {
                    if (dataType == SyncFetchIntentService.DATABASE_PATIENTS) {
                        Singletons.getLogger().verbose(LOG_TAG, "Cleaning " + patients.size() + " patients");
                        ContactsTableHelper contactsHelper = DatabaseHelper.get().getContacts();
                        ContactsTableHelper.PatientUpdater updater = contactsHelper.startPatientUpdates(context);
                        // A deleted patient flags active patients only if it was cached as active,
                        // and is removed from contacts only if it is one; an updated patient flags
                        // active patients if it is active now or was cached as active, and updates
                        // contacts when its invite status is ACTIVE or it is already a contact.
                        for (UpdatedPatient patient : patients) {
                            if (patient.isDelete()) {
                                if (((PatientsTableHelper) this.helper).hasCachedActivePatient(patient.getId())) {
                                    extraDataTypesDownloaded.add(SyncFetchIntentService.DATABASE_ACTIVE_PATIENTS);
                                }
                                if (contactsHelper.isPatientAContact(context, patient.getId())) {
                                    updater.deletePatient(patient.getId());
                                }
                            } else {
                                if (patient.isActive() ||
                                        ((PatientsTableHelper) this.helper).hasCachedActivePatient(patient.getId())) {
                                    extraDataTypesDownloaded.add(SyncFetchIntentService.DATABASE_ACTIVE_PATIENTS);
                                }
                                if (PatientInviteStatus.ACTIVE.equals(patient.getUpdatedPatient().getInviteStatus()) || contactsHelper.isPatientAContact(context, patient.getId())) {
                                    updater.updatePatient(patient.getUpdatedPatient());
                                }
                            }
                        }
                        // All contact changes are finished before the patients cache is
                        // invalidated.
                        updater.finish();
                        Singletons.getLogger().verbose(LOG_TAG, "Patients cleaned, invalidating cache");
                        helper.invalidateCache(context);
                    } else if (dataType == SyncFetchIntentService.DATABASE_MESSAGES) {
                        // Taken once so every attachment is compared against the same moment.
                        DateTime now = new DateTime();
                        Singletons.getLogger().verbose(LOG_TAG, "Cleaning " + pendingAttachments.size() + " attachments");
                        for (PendingAttachment pendingAttachment : pendingAttachments) {
                            try {
                                PMDMessage localMessage = DatabaseHelper.get().getMessages().getByLocalId(context, pendingAttachment.getLocalMessageId());
                                if (localMessage != null) {
                                    boolean shouldAutoDownload = true;
                                    // Auto-download stops ten days after the message was created:
                                    // a message created twelve days ago has its cutoff two days in
                                    // the past and gets TOO_OLD, while one created three days ago
                                    // is still downloaded unless the server set
                                    // doNotAutomaticallyDownload.
                                    DateTime msgTime = new DateTime(localMessage.getCreateTime());
                                    DateTime cutoff = msgTime.plusDays(10);
                                    if (cutoff.isBefore(now)) {
                                        shouldAutoDownload = false;
                                    }
                                    Attachment localAttachment = new Attachment(pendingAttachment.getAttachmentDown());
                                    if (pendingAttachment.getAttachmentDown().doNotAutomaticallyDownload)
                                        shouldAutoDownload = false;
                                    if (!shouldAutoDownload)
                                        localAttachment.setStatus(AttachmentStatus.TOO_OLD);
                                    // The attachment is inserted first so it carries its local id
                                    // before being added to the message and saved with it.
                                    localAttachment.setLocalId(DatabaseHelper.get().getAttachments().getBulkInserter(context).insertSingleRecord(localAttachment));
                                    localMessage.addAttachment(localAttachment);
                                    DatabaseHelper.get().getMessages().getBulkInserter(context).updateMessageAttachments(localMessage);
                                }
                            } catch (Exception e) {
                                PMDUtils.logError(e, "Error trying to process pending attachments");
                            }
                        }
                        Singletons.getLogger().verbose(LOG_TAG, "Cleaning " + deletedMessageIds.size() + " deleted messages");
                        for (Long deletedMessageId : deletedMessageIds) {
                            // Looked up by server id after the batch in which it was marked
                            // deleted; each attachment of the message has its files deleted.
                            PMDMessage localMessage = DatabaseHelper.get().getMessages().getById(context, deletedMessageId);
                            if (localMessage != null && localMessage.getAttachments() != null) {
                                for (Attachment a : localMessage.getAttachments()) {
                                    a.deleteFilesAndUpdateState(context);
                                }
                            }
                        }
                        Singletons.getLogger().verbose(LOG_TAG, "Cleaning " + conversationIds.size() + " conversations");
                        // The messages cache is initialized before refreshing just the touched
                        // conversations; nothing happens when no conversation was touched.
                        if (!conversationIds.isEmpty()) {
                            MessagesTableHelper convoHelper = (MessagesTableHelper) this.helper;
                            DatabaseHelper.get().getMessages().refreshCacheIfNotInitialized(context);
                            convoHelper.refreshCache(context, conversationIds, true);
                        }
                        Singletons.getLogger().verbose(LOG_TAG, "Finished cleaning up messages");
                    } else if (dataType == SyncFetchIntentService.DATABASE_QUESTIONS) {
                        // Refreshes the questions cache only for patients whose questions arrived.
                        if (!questionPatientIds.isEmpty()) {
                            QuestionsTableHelper questionsTableHelper = (QuestionsTableHelper) this.helper;
                            questionsTableHelper.refreshCache(context, questionPatientIds);
                        }
                    } else if (dataType == SyncFetchIntentService.DATABASE_PROFILES) {
                        ContactsTableHelper contactsHelper = DatabaseHelper.get().getContacts();
                        // Queued practices are inserted one at a time, and the practices in
                        // contacts are invalidated only when at least one arrived.
                        if (practices.size() > 0) {
                            Singletons.getLogger().verbose(LOG_TAG, "Inserting " + practices.size() + " extra practices for profile update");
                            for (Practice practice : practices) {
                                DatabaseHelper.get().getPractices().getBulkInserter(context).insertSingleRecord(practice);
                            }
                            contactsHelper.invalidatePractices();
                        }
                        helper.refreshCache(context);
                        contactsHelper.invalidateProfiles();
                        Singletons.getLogger().verbose(LOG_TAG, "Finished cleaning up profiles");
                    } else if (dataType == SyncFetchIntentService.DATABASE_PRACTICES) {
                        DatabaseHelper.get().getContacts().invalidatePractices();
                    } else if (dataType == SyncFetchIntentService.DATABASE_PROCEDURES) {
                        // charge groupings are refreshed along with the charge codes
                        helper.refreshCache(context);
                        Singletons.getChargeGroupingsManager().refresh(context);
                        Singletons.getLogger().verbose(LOG_TAG, "Finished cleaning up charges");
                    } else {
                        // Types with no dedicated cleanup just refresh their helper's cache.
                        helper.refreshCache(context);
                        Singletons.getLogger().verbose(LOG_TAG, "Finished cleaning up general type: " + dataType);
                    }
                }
                // Reports the final extra types, including any active patients added during the
                // patients cleanup.
                utils.addDataTypesDownloaded(extraDataTypesDownloaded);
                Singletons.getLogger().info(LOG_TAG, "Cleaning up " + extraDataTypesDownloaded.size() + " extra data types");
                // Each extra type that has a helper gets its cache invalidated; which contacts are
                // invalidated depends on this pipe's type, e.g. a patients pipe with an
                // active-patients extra invalidates contact patients, then the active-patients
                // cache.
                for (int extraDataTypeDownloaded : extraDataTypesDownloaded) {
                    TableHelper extraHelper = DatabaseHelper.get().getHelper(extraDataTypeDownloaded);
                    if (extraHelper != null) {
                        if (dataType == SyncFetchIntentService.DATABASE_PATIENTS) {
                            Singletons.getLogger().verbose(LOG_TAG, "Refreshing extra patients");
                            DatabaseHelper.get().getContacts().invalidatePatients();
                        } else if (dataType == SyncFetchIntentService.DATABASE_PROFILES) {
                            DatabaseHelper.get().getContacts().invalidateProfiles();
                        } else if (dataType == SyncFetchIntentService.DATABASE_PRACTICES) {
                            DatabaseHelper.get().getContacts().invalidatePractices();
                        }
                        Singletons.getLogger().verbose(LOG_TAG, "Refreshing extra data type cache: " + dataType);
                        extraHelper.invalidateCache(context);
                    }
                }
                Singletons.getLogger().info(LOG_TAG, "Finished cleanup of extra data types");
            }
        }
        // Returns the default result unless readServerChanges ran; exceptions thrown above skip
        // this line.
        return result;
    }

    /**
     * Sychronizes charge codes from the server
     *
     * @param utils              Contains utility methods used by the syncing process
     * @param in                 Stream from the server containing charge codes to synchronize
     * @param chargeCodesInto    Inserter for the charge code records
     * @param extraDataTypesDownloaded Collects extra data types downloaded along with the records
     * @param context            Used to access certain ContentValues, as needed
     * @throws EncryptionException
     * @throws StreamException
     * @throws IOException
     * @throws SyncException
     */
    private HandleRecordsResult readServerProcedures(PMDSyncUtils utils,
                                                     DataInputStream in,
                                                     BulkInserter chargeCodesInto,
                                                     Set<Integer> extraDataTypesDownloaded,
                                                     Context context)
            throws EncryptionException, StreamException, SyncException, IOException {
        ChargeCodeGroupingsTableHelper chargeGroupingsHelper = DatabaseHelper.get().getChargeGroupings();

        // The charge-code stream opens with a groupings flag; when set it holds a grouping count,
        // then for each grouping a long id, a UTF name, a members flag, and optionally an int
        // count and that many long member ids, all before the charge-code records.
        boolean hasGroupings = in.readBoolean();
        boolean wipeSuccessful = true;

        if (hasGroupings) {
            List<ChargeCodeGroupingMemberEntry> newMembers = new LinkedList<>();
            BulkInserter<ChargeCodeGroupingEntry> groupingsInserter = chargeGroupingsHelper.getBulkInserter(context);
            // A separate groupings batch, opened while the charge-code batch from
            // handleAllRecordsFromServer is still open.
            groupingsInserter.beginBatchAfterGettingDatabaseMutex();
            // the batch is ended as unsuccessful if reading fails
            boolean batchSuccessful = false;
            try {
                int numGroupings = in.readInt();
                groupings:
                for (int i = 0; i < numGroupings; i++) {
                    if (utils.isKilled()) {
                        // A kill stops reading at once, leaving the rest of the stream unread; the
                        // batch then ends as unsuccessful.
                        break groupings;
                    }
                    long id = in.readLong();
                    String name = in.readUTF();
                    groupingsInserter.insertRecord(new ChargeCodeGroupingEntry(id, name, i, null));
                    boolean hasMembers = in.readBoolean();
                    if (hasMembers) {
                        int numMembers = in.readInt();
                        members:
                        for (int j = 0; j < numMembers; j++) {
                            if (utils.isKilled()) {
                                break members;
                            }
                            long memberId = in.readLong();
                            newMembers.add(new ChargeCodeGroupingMemberEntry(id, memberId, j));
                        }
                    }
                }
                // Members collected across all groupings replace the members table in one call
                // once the loop has ended.
                chargeGroupingsHelper.getMembersTable().replaceAll(newMembers, context);
                // Only a run that was not killed counts as successful.
                batchSuccessful = !utils.isKilled();
            } finally {
                groupingsInserter.endBatchBeforeReleasingDatabaseMutex(batchSuccessful);
            }
            wipeSuccessful = batchSuccessful;
        } else {
            // With no groupings sent, all stored groupings are cleared.
            chargeGroupingsHelper.clearAll(context);
        }

        // Both aborts here are flagged not clean, so the caller logs them as errors.
        if (utils.isKilled()) {
            Singletons.getLogger().info(LOG_TAG, "Detected a killed sync in server procedures sync");
            throw new SyncAbortException("Detected a killed sync in server procedures sync", false);
        }
        if (!wipeSuccessful) {
            throw new SyncAbortException("Unsuccessful server procedures sync", false);
        }

        // then parse the rest
        return readServerChanges(utils, in, chargeCodesInto, extraDataTypesDownloaded);
    }

    /**
     * Reads new and deleted records from the data stream <b>in</b>, returning after all new records have been processed
     *
     * @param utils Contains utility methods used by the syncing process
     * @param in     Stream from the server containing records of a certian data type to synchronize
     * @param serverChangesInto Inserter for the records
     * @param extraDataTypesDownloaded Collects extra data types downloaded along with the records
     * @throws StreamException
     * @throws SyncException
     */
    private HandleRecordsResult readServerChanges(PMDSyncUtils utils,
                                                  DataInputStream in,
                                                  BulkInserter serverChangesInto,
                                                  Set<Integer> extraDataTypesDownloaded)
            throws IOException, StreamException, EncryptionException, SyncException {
        // Every counted type starts with an int record count.
        int numRecords = in.readInt();

        // Stays true only when the sync is killed before the first record; e.g. 500 records killed
        // after 120 gives i 120 and a logged abort, while a kill before any record gives a clean
        // abort.
        boolean wasClean = true;
        int i = 0;
        while (i < numRecords && !utils.isKilled()) {
            // Cleared for each record, so only that record's extras are reported on the next
            // lines.
            extraDataTypesDownloaded.clear();
            extraDataTypesDownloaded.addAll(handleSingleRecord(in, serverChangesInto));
            if (extraDataTypesDownloaded.size() > 0) {
                utils.addDataTypesDownloaded(extraDataTypesDownloaded);
            }
            PMDSyncUtils.incrementTotalNumRecordsStored();
            // Progress goes out after records 100, 200 and so on, then once more after the loop
            // whatever the count.
            if (i > 0 && (i % 100) == 0) {
                PMDSyncUtils.broadcastProgress(context);
            }
            i++;
            wasClean = false;
        }
        if (utils.isKilled()) {
            Singletons.getLogger().info(LOG_TAG, "Detected a killed sync");
        }
        PMDSyncUtils.broadcastProgress(context);
        // The type is marked downloaded once any record was processed, even if the loop was cut
        // short; a count of 0 leaves it unmarked.
        if (i > 0) {
            utils.addDataTypeDownloaded(dataType);
        }
        // A kill that leaves records unprocessed turns into SyncAbortException, so
        // handleAllRecordsFromServer ends the batch as unsuccessful.
        if (i != numRecords) {
            throw new SyncAbortException("Received " + numRecords + " records from the server but processed " + i, wasClean);
        }
        Singletons.getLogger().info(LOG_TAG, "Finished handling " + i + " records for type: " + dataType);
        return new HandleRecordsResult(dataType, i);
    }

    /**
     * Returned by DataPipe#handleAllRecordsFromServer, containing information about the records that were just handled.
     */
    public static class HandleRecordsResult {
        /**
         * The type whose records were handled.
         */
        private int dataType;
        /**
         * Records processed, or -1 when the type was not read through the counted loop.
         */
        private int recordCount;

        public HandleRecordsResult(int dataType, int recordCount) {
            this.dataType = dataType;
            this.recordCount = recordCount;
        }

        public int getDataType() {
            return dataType;
        }

        public int getRecordCount() {
            return recordCount;
        }
    }
}
