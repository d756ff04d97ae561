/*
 * Keeps an in-memory contact list built from profiles, practices and patients read through
 * DatabaseHelper, with no SQLite table of its own behind it. Each group loads lazily when first
 * read, through a checkRefresh step that runs under that group's lock, and is merged into one
 * sorted list and into lookups by id and by messaging id. Loaded flags record which groups are
 * present, and clearing or invalidating resets them so the next read reloads those groups. Patient
 * changes from PatientsTableHelper are applied through PatientUpdater, and each change posts a
 * fresh snapshot to the cache observable on a background thread. Locks are taken in the order
 * profiles, practices, contact communities, patientsLock, contactsSortedLock.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenrolio.android.PatientInviteStatus;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Practice;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.ContactMeta;
import com.fenrolio.android.util.ParallelFor;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

// note: this is technically not a table helper since there is no table to create
public class ContactsTableHelper implements TableHelper<Contact> {
    private static final String LOG_TAG = "ContactsTable";

    /*
     * fields and locking
     */

    private Map<Long, Contact> contactsByProfileId = new HashMap<>();
    /**
     * The merged list of profile, practice and patient contacts. Readers get copies of it, taken
     * while contactsSortedLock is held.
     */
    private List<Contact> contactsSorted = new ArrayList<>();
    /**
     * Holds only contacts whose messaging id is not blank.
     */
    private Map<String, Contact> contactsByMessagingId = new HashMap<>();
    private List<ContactCommunity> contactCommunities = new ArrayList<>();
    /**
     * Ids of the patients whose contacts are in patientContacts. isPatientAContact answers from
     * this set.
     */
    private Set<Long> patientIds = new HashSet<>();
    private List<Contact> patientContacts = new ArrayList<>(0); // the patients are also in contactsSorted, this is just a convenience for updating/deleting
    /**
     * Practice contacts only. It is sorted separately in refreshPractices so
     * getPracticeContactsListSorted needs no filtering.
     */
    private List<Contact> practiceContactsSorted = new ArrayList<>();

    /**
     * profilesLock and practicesLock also guard the two lookup maps, because both groups write
     * into those maps.
     */
    private final Object profilesLock = new Object();
    private final Object practicesLock = new Object();
    private final Object contactCommunitiesLock = new Object();
    /**
     * These are reentrant locks rather than monitors because PatientUpdater takes them in start()
     * and releases them in a separate finish() call.
     */
    private final ReentrantLock patientsLock = new ReentrantLock();
    private final ReentrantLock contactsSortedLock = new ReentrantLock();

    /**
     * Guards the lazy creation of cacheObservable and every onNext sent to it.
     */
    private final Object cacheObservableLock = new Object();
    /**
     * Started in the constructor, so getAsyncHandler can use its looper. observeCache posts its
     * loads onto this thread.
     */
    private final HandlerThread asyncLoadThread;
    private Handler asyncHandler;
    private InitializedObservable<AsyncContactListResult> cacheObservable;

    /**
     * These flags are package-private. Each refresh sets its own flag while holding
     * contactsSortedLock, so an AsyncContactListResult sees each flag together with the list
     * contents it describes.
     */
    boolean hasLoadedProfiles;
    boolean hasLoadedPractices;
    boolean hasLoadedPatients;
    boolean hasLoadedContactCommunities;

    public ContactsTableHelper(PatientsTableHelper patients) {
        // KLUDGE: for the contacts cache to function as SQLD tables with a cache on top, we need to be synchronized
        // with the cache on the database table, so we observe patient updates and apply them to our cache
        patients.observePatientUpdates().subscribe(update -> {
            final PatientUpdater updater = startPatientUpdates(update.context);
            try {
                updater.updatePatient(update.patient);
            } finally {
                updater.finish();
            }
        });

        asyncLoadThread = new HandlerThread("ContactsAsync");
        asyncLoadThread.start();
    }

    /**
     * With no table to create, creating the database only resets the cache.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // a little different than usual, but let's clear all data in case we haven't
        clear();
    }

    /**
     * Takes every lock in the usual order, so no reader sees the maps half-cleared. All four flags
     * go false, so the next read reloads every group.
     */
    private final void clear() {
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                synchronized (contactCommunitiesLock) {
                    patientsLock.lock();
                    contactsSortedLock.lock();
                    try {
                        hasLoadedProfiles = false;
                        hasLoadedPractices = false;
                        hasLoadedPatients = false;
                        hasLoadedContactCommunities = false;

                        contactsByProfileId.clear();
                        contactsSorted.clear();
                        contactsByMessagingId.clear();
                        contactCommunities.clear();
                        patientIds.clear();
                        patientContacts.clear();
                        practiceContactsSorted.clear();
                    } finally {
                        contactsSortedLock.unlock();
                        patientsLock.unlock();
                    }
                }
            }
        }
    }

    /*
     * standard APIs
     */

    public final Contact getContact(long id, Context context) {
        // The lookup first loads profiles and practices if either is missing. It does not load
        // patients, because patients are not in this map.
        final Map<Long,Contact> map = getContactsByProfileId(context);
        return map.get(id);
    }

    public final Contact getContact(String messagingId, Context context) {
        // A blank messaging id returns null without loading anything.
        if (StringUtils.isBlank(messagingId)) {
            return null;
        }
        final Map<String, Contact> map = getContactsByMessagingId(context);
        return map.get(messagingId);
    }

    private final Map<Long,Contact> getContactsByProfileId(Context context) {
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                checkRefreshProfiles(context);
                checkRefreshPractices(context);
                // Returns the live map, not a copy, and it is read after the locks are released.
                return contactsByProfileId;
            }
        }
    }

    private final Map<String,Contact> getContactsByMessagingId(Context context) {
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                checkRefreshProfiles(context);
                checkRefreshPractices(context);
                return contactsByMessagingId;
            }
        }
    }

    /**
     * Works in three phases: load profiles and practices, load patients, then copy the list while
     * holding all the locks. The locks are released between phases, so another thread can reset a
     * flag in the gap.
     */
    private final List<Contact> getListSorted(Context context) {
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                checkRefreshProfiles(context);
                checkRefreshPractices(context);
            }
        }

        patientsLock.lock();
        try {
            checkRefreshPatients(context);
        } finally {
            patientsLock.unlock();
        }

        synchronized (profilesLock) {
            synchronized (practicesLock) {
                patientsLock.lock();
                contactsSortedLock.lock();
                try {
                    // For example, if invalidateProfiles runs between phases two and three,
                    // hasLoadedProfiles is false here, and the whole load is repeated before
                    // anything is returned.
                    if (hasLoadedProfiles && hasLoadedPractices && hasLoadedPatients) {
                        return new ArrayList<>(contactsSorted);
                    } else {
                        // if we get here, it's because someone else must have invalidated the
                        // lists while we were still working, so we need to re-run the whole thing
                        return getListSorted(context);
                    }
                } finally {
                    contactsSortedLock.unlock();
                    patientsLock.unlock();
                }
            }
        }
    }

    /**
     * Loads only practices, and returns a copy of the separately sorted practice list.
     */
    public final List<Contact> getPracticeContactsListSorted(Context context) {
        synchronized (practicesLock) {
            checkRefreshPractices(context);
            return new ArrayList<>(practiceContactsSorted);
        }
    }

    /**
     * The observable is created once, seeded with whatever snapshot exists at that moment, which
     * may be empty. The refresh posted below triggers onContactsModified for each group it loads,
     * and each of those pushes a newer snapshot. Once all groups are loaded, a repeated call posts
     * a check that loads nothing.
     */
    public InitializedObservable<AsyncContactListResult> observeCache(final Context context) {
        synchronized (cacheObservableLock) {
            if (cacheObservable == null) {
                cacheObservable = new InitializedObservable<>(new AsyncContactListResult());
            }
        }

        getAsyncHandler().post(() -> checkRefreshAll(context));

        // we return the observable but the only way to actually get the initial data from it
        // is to add an observer
        return cacheObservable;
    }

    @Override
    public void invalidateCache(Context context) {
        clear();
    }

    /**
     * Does nothing unless profiles, practices or communities are loaded. It drops those three
     * groups but keeps the patient cache.
     */
    public void invalidateProfiles() {
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                synchronized (contactCommunitiesLock) {
                    if (hasLoadedProfiles || hasLoadedPractices || hasLoadedContactCommunities) {
                        patientsLock.lock();
                        contactsSortedLock.lock();
                        try {
                            Singletons.getLogger().debug(LOG_TAG, "Invalidating profiles & practices");

                            hasLoadedProfiles = false;
                            hasLoadedPractices = false;
                            hasLoadedContactCommunities = false;

                            contactsByProfileId.clear();
                            contactsSorted.clear();
                            contactsByMessagingId.clear();
                            contactCommunities.clear();
                            practiceContactsSorted.clear();

                            // Patients are put back in without re-sorting, so until profiles and
                            // practices reload, the sorted list holds only patient contacts.
                            if (hasLoadedPatients) {
                                // patients stay cached, so put them back into the sorted list
                                contactsSorted.addAll(patientContacts);
                            }
                        } finally {
                            contactsSortedLock.unlock();
                            patientsLock.unlock();
                        }
                    }
                }
            }
        }
    }

    /**
     * Practices share the lookup maps and the sorted list with profiles, so they can only be
     * invalidated together with them.
     */
    public void invalidatePractices() {
        invalidateProfiles();
    }

    /**
     * Invalidating patients drops every group, not only patients.
     */
    public void invalidatePatients() {
        clear();
    }

    public void refreshCacheIfNeeded(Context context) {
        checkRefreshAll(context);
    }

    @Override
    public final void refreshCache(Context context) {
        Singletons.getLogger().info(LOG_TAG, "Starting full cache refresh");

        synchronized (profilesLock) {
            synchronized (practicesLock) {
                synchronized (contactCommunitiesLock) {
                    patientsLock.lock();
                    try {
                        final TimeTrace trace = Singletons.getPerformanceMonitoring().startTrace(
                                LOG_TAG, "FullCacheRefresh");

                        clear();
                        final int numProfiles = refreshProfiles(context);
                        final int numPractices = refreshPractices(context);
                        final int numPatients = refreshPatients(context);

                        // The counts are the sizes of the fetched lists, so rows that a refresh
                        // skips are still counted.
                        TimeTraceHelper.putContactCount(trace, numProfiles + numPractices + numPatients);

                        trace.finish();
                    } finally {
                        patientsLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Returns true if any group was loaded. Patients are checked after the profile and practice
     * monitors are released.
     */
    private boolean checkRefreshAll(Context context) {
        boolean refreshed = false;
        synchronized (profilesLock) {
            synchronized (practicesLock) {
                refreshed |= checkRefreshProfiles(context);
                refreshed |= checkRefreshPractices(context);
            }
        }
        refreshed |= checkRefreshPatients(context);
        return refreshed;
    }

    private boolean checkRefreshProfiles(Context context) {
        // Holding the lock while checking and loading makes a second caller wait for the load that
        // is already running, instead of loading the group twice.
        synchronized (profilesLock) {
            if (!hasLoadedProfiles) {
                refreshProfiles(context);
                return true;
            }
            return false;
        }
    }

    private boolean checkRefreshPractices(Context context) {
        synchronized (practicesLock) {
            if (!hasLoadedPractices) {
                refreshPractices(context);
                return true;
            }
            return false;
        }
    }

    private boolean checkRefreshPatients(Context context) {
        patientsLock.lock();
        try {
            if (!hasLoadedPatients) {
                refreshPatients(context);
                return true;
            }
            return false;
        } finally {
            patientsLock.unlock();
        }
    }

    /**
     * Returns the number of profiles fetched, including ones skipped below, not the number of
     * contacts added.
     */
    private int refreshProfiles(Context context) {
        Singletons.getLogger().info(LOG_TAG, "Starting profiles refresh");
        synchronized (profilesLock) {
            final TimeTrace trace = Singletons.getPerformanceMonitoring().startTrace(LOG_TAG, "RefreshProfiles");

            final long myProfileId = DatabaseHelper.get().getUniqueIds().getUserId(context);
            final List<Profile> profiles = DatabaseHelper.get().getProfiles().getListWithDisabled(context);
            final List<Contact> contactsToAddToSorted = new ArrayList<>(profiles.size());
            for (Profile profile : profiles) {
                // The user's own profile and profiles that cannot be messaged never become
                // contacts. For example, if 5 profiles are fetched and one is the user's own, 4
                // contacts are added and 5 is returned.
                if (profile.getId() == myProfileId || !profile.isMessageable()) {
                    continue;
                }

                Contact contact = new Contact(profile);
                contactsByProfileId.put(contact.getId(), contact);
                contactsToAddToSorted.add(contact);
                if (!StringUtils.isBlank(contact.getMessagingId())) {
                    contactsByMessagingId.put(contact.getMessagingId(), contact);
                }
            }
            // The append and the loaded flag change under the same lock, so a snapshot never shows
            // the flag without the contacts.
            contactsSortedLock.lock();
            try {
                addToContactsSorted(contactsToAddToSorted);
                hasLoadedProfiles = true;
            } finally {
                contactsSortedLock.unlock();
            }
            // Tells observers about the change. If no observer has called observeCache yet,
            // nothing is sent.
            onContactsModified();

            TimeTraceHelper.putProfileCount(trace, profiles.size());
            trace.finish();
            return profiles.size();
        }
    }

    private int refreshPractices(Context context) {
        Singletons.getLogger().info(LOG_TAG, "Starting practices refresh");

        synchronized (practicesLock) {
            final TimeTrace trace = Singletons.getPerformanceMonitoring().startTrace(LOG_TAG, "RefreshPractices");

            final List<Practice> practices = DatabaseHelper.get().getPractices().getListWithDisabled(context);
            final List<Contact> contactsToAddToSorted = new ArrayList<>(practices.size());
            for (Practice practice : practices) {
                // Practices with an id of zero or less are skipped.
                if (practice.getId() <= 0) {
                    continue;
                }
                Contact contact = new Contact(practice);
                contactsByProfileId.put(contact.getId(), contact);
                contactsToAddToSorted.add(contact);
                practiceContactsSorted.add(contact);
                if (!StringUtils.isBlank(contact.getMessagingId())) {
                    contactsByMessagingId.put(contact.getMessagingId(), contact);
                }
            }
            Collections.sort(practiceContactsSorted);
            contactsSortedLock.lock();
            try {
                addToContactsSorted(contactsToAddToSorted);
                hasLoadedPractices = true;
            } finally {
                contactsSortedLock.unlock();
            }
            onContactsModified();

            TimeTraceHelper.putPracticeCount(trace, practices.size());
            trace.finish();
            return practices.size();
        }
    }

    /**
     * When patient messaging is not allowed, no patients are fetched. Patients are marked loaded
     * with none, and the method returns 0.
     */
    public int refreshPatients(Context context) {
        Singletons.getLogger().info(LOG_TAG, "Starting patients refresh");

        if (PMDUtils.canMessageWithPatients(context)) {
            final TimeTrace trace = Singletons.getPerformanceMonitoring().startTrace(LOG_TAG, "RefreshPatients");
            patientsLock.lock();
            int size;
            try {
                final List<Patient> patients = DatabaseHelper.get().getPatients().getAcceptedInvitePatientsForContacts(context);
                size = patients.size();

                final List<Contact> newPatientContacts = new ArrayList<>(patients.size());
                // Collected into new collections and swapped in afterwards. This way the old
                // patientContacts and patientIds stay unchanged while the conversion runs.
                final Set<Long> newPatientIds = new HashSet<>();

                // decrypt the patients in parallel, each worker with its own encryption clone
                new ParallelFor<>(patients, new Provider<ParallelFor.Worker<Patient>>() {

                    @Override
                    public ParallelFor.Worker<Patient> obtainProvided() {
                        return new ParallelFor.Worker<Patient>() {
                            Encryption encryption;

                            // If cloning fails, encryption stays null and doWork falls back to the
                            // context-based conversion.
                            @Override
                            public void setup() {
                                super.setup();

                                try {
                                    encryption = Encryption.get(context).clone();
                                } catch (EncryptionException | CloneNotSupportedException e) {
                                    // not the end of the world; we'll still work w/o it
                                    PMDUtils.logWarning(e, "Error parallelizing patient decryption");
                                }
                            }

                            @Override
                            public void doWork(Patient patient) {
                                Contact contact;
                                if (encryption != null) {
                                    // use this worker's own encryption clone
                                    contact = patient.toContact(encryption);
                                } else {
                                    contact = patient.toContact(context);
                                }
                                // workers add their results concurrently
                                synchronized (newPatientContacts) {
                                    newPatientContacts.add(contact);
                                    newPatientIds.add(patient.getId());
                                }
                            }
                        };
                    }
                }).run();

                // The add order depends on which worker finishes first, so the list is sorted
                // before it is used.
                Collections.sort(newPatientContacts);

                contactsSortedLock.lock();
                try {
                    addToContactsSorted(newPatientContacts);
                    hasLoadedPatients = true;
                } finally {
                    contactsSortedLock.unlock();
                }
                // References are replaced rather than lists mutated. PatientUpdater later edits
                // these new lists in place.
                patientContacts = newPatientContacts;
                patientIds = newPatientIds;
            } finally {
                patientsLock.unlock();
            }
            onContactsModified();
            TimeTraceHelper.putPatientCount(trace, size);
            trace.finish();
            return size;
        } else {
            // The flag is still set while both locks are held, so the snapshot rule used by the
            // other refreshes also holds here.
            patientsLock.lock();
            contactsSortedLock.lock();
            hasLoadedPatients = true;
            contactsSortedLock.unlock();
            patientsLock.unlock();
            onContactsModified();
            return 0;
        }
    }

    /**
     * The updater comes back already started, so the caller holds patientsLock and
     * contactsSortedLock until finish(). Because reentrant locks must be released by the thread
     * that holds them, finish() has to run on the same thread.
     */
    public PatientUpdater startPatientUpdates(Context context) {
        PatientUpdater updater = new PatientUpdater(context);
        updater.start();
        return updater;
    }

    /**
     * Re-sorts the whole list after appending. Callers already hold contactsSortedLock, and
     * re-locking it here works because the lock is reentrant.
     */
    private void addToContactsSorted(List<Contact> newContacts) {
        contactsSortedLock.lock();
        try {
            contactsSorted.addAll(newContacts);
            sortContactsSorted();
        } finally {
            contactsSortedLock.unlock();
        }
    }

    private void sortContactsSorted() {
        contactsSortedLock.lock();
        try {
            Collections.sort(contactsSorted);
        } finally {
            contactsSortedLock.unlock();
        }
    }

    /**
     * The snapshot is built when the background task runs, so it can include changes made after
     * this call.
     */
    private void onContactsModified() {
        Threading.runBackgroundWork(() -> {
            synchronized (cacheObservableLock) {
                if (cacheObservable != null) {
                    cacheObservable.onNext(new AsyncContactListResult());
                }
            }
        });
    }

    /*
     * conversation-related APIs
     */

    public boolean isPatientAContact(Context context, long patientId) {
        patientsLock.lock();
        try {
            checkRefreshPatients(context);
            return patientIds.contains(patientId);
        } finally {
            patientsLock.unlock();
        }
    }

    /**
     * Loads once, sorted, and returns the live list rather than a copy. clear() and
     * invalidateProfiles reset the flag, so the next call rebuilds it.
     */
    public final List<ContactCommunity> getDistinctContactCommunities(Context context) {
        synchronized (contactCommunitiesLock) {
            if (!hasLoadedContactCommunities) {
                contactCommunities = new LinkedList<>();
                final List<ContactMeta> metas = DatabaseHelper.get().getProfiles().getDistinctContactCommunities(context);
                for (ContactMeta meta : metas) {
                    contactCommunities.add(
                            new ContactCommunity(ContactType.fromOrdinal(meta.contactType), meta.communityMeta.communityId, meta.communityMeta.communityName)
                    );
                }
                Collections.sort(contactCommunities);
                hasLoadedContactCommunities = true;
            }
            return contactCommunities;
        }
    }

    /*
     * TableHelper implementation
     */

    @Override
    public final List<Contact> getList(Context context) {
        return getListSorted(context);
    }


    @Override
    public final BulkInserter<Contact> getBulkInserter(Context context) {
        // With no table behind this cache, the TableHelper bulk insert, cleanup and table-name
        // operations are not supported.
        throw new NotImplementedException();
    }

    @Override
    public final void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long profileId, BulkInserter inserter) {
        throw new NotImplementedException();
    }

    @Override
    public final String getTableName() {
        throw new NotImplementedException();
    }

    // lazily creates the handler for the async load thread
    private Handler getAsyncHandler() {
        // The monitor is the thread object. HandlerThread.getLooper blocks until the thread's
        // looper is ready.
        synchronized (asyncLoadThread) {
            if (asyncHandler == null) {
                asyncHandler = new Handler(asyncLoadThread.getLooper());
            }
            return asyncHandler;
        }
    }

    /*
     * helper classes
     */

    public class PatientUpdater {
        private boolean contactsAdded = false;
        private boolean contactsRemoved = false;
        private Context context;

        private PatientUpdater(Context context) {
            this.context = context;
        }

        public void start() {
            // Loads patients before taking the locks, so the updates are applied to a loaded
            // patient list and are not wiped by a later first load.
            checkRefreshPatients(context);
            patientsLock.lock();
            contactsSortedLock.lock();
        }

        public void finish() {
            // Sorting is needed only after additions, because removing items keeps the remaining
            // order.
            if (contactsAdded) {
                sortContactsSorted();
            }

            // this takes care of progressive reloading
            if (contactsAdded || contactsRemoved) {
                onContactsModified();
            }

            contactsSortedLock.unlock();
            patientsLock.unlock();
        }

        public PatientUpdater updatePatient(Patient patient) {
            checkStarted();
            // A patient that is not active is only removed. An active patient has any existing
            // entry removed first, so an update replaces the old contact rather than duplicating
            // it.
            if (patient.getInviteStatus() != PatientInviteStatus.ACTIVE) {
                removePatient(patient.getId());
            } else {
                removePatient(patient.getId());

                Contact contact;
                try {
                    // Uses its own encryption clone when one can be made, as the bulk load does.
                    contact = patient.toContact(Encryption.get(context).clone());
                } catch (Exception e) {
                    // if the clone fails for some reason, fall back to the shared encryption
                    contact = patient.toContact(context);
                }
                patientContacts.add(contact);
                contactsSorted.add(contact);
                patientIds.add(patient.getId());
                contactsAdded = true;
            }
            return this;
        }

        public PatientUpdater deletePatient(long patientId) {
            removePatient(patientId);
            return this;
        }

        /**
         * Removes only the first contact whose patient id matches. contactsRemoved becomes true
         * only if the sorted list actually held that contact.
         */
        private void removePatient(long patientId) {
            checkStarted();
            if (patientContacts != null) {
                Contact toDelete = null;
                for (Contact patientContact : patientContacts) {
                    if (patientContact.getPatientId() == patientId) {
                        toDelete = patientContact;
                        break;
                    }
                }
                patientContacts.remove(toDelete);
                contactsRemoved |= contactsSorted.remove(toDelete);
                patientIds.remove(patientId);
            }
        }

        private void checkStarted() {
            // Checks lock ownership by this thread, so calling from a thread other than the one
            // that ran start() also throws.
            if (!patientsLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Trying to modify patients but start() was never called");
            }
        }
    }

    /**
     * An immutable-style snapshot, taken in the constructor while holding contactsSortedLock. That
     * is the same lock each refresh holds while setting its flag and extending the list.
     */
    public class AsyncContactListResult {
        private boolean hasProfiles;
        private boolean hasPractices;
        private boolean hasPatients;
        private List<Contact> list;

        AsyncContactListResult() {
            contactsSortedLock.lock();
            try {
                this.hasProfiles = hasLoadedProfiles;
                this.hasPractices = hasLoadedPractices;
                this.hasPatients = hasLoadedPatients;
                list = new ArrayList<>(contactsSorted);
            } finally {
                contactsSortedLock.unlock();
            }
        }

        public List<Contact> getContacts() {
            return list;
        }

        public boolean hasProfiles() {
            return hasProfiles;
        }

        public boolean hasPractices() {
            return hasPractices;
        }

        public boolean hasPatients() {
            return hasPatients;
        }

        /**
         * True only when all three groups had loaded at the time of the snapshot.
         */
        public boolean hasAllData() {
            return hasProfiles && hasPractices && hasPatients;
        }
    }

    /**
     * Helper class for tracing contact cache refreshes.
     */
    private static class TimeTraceHelper {
        /**
         * A lower bound on the count, paired with the label reported for counts from that bound up
         * to the next one.
         */
        private static class Bin {
            private int minCount;
            private String label;

            public int getMinCount() {
                return minCount;
            }

            public String getLabel() {
                return label;
            }

            public Bin(int minCount, String label) {
                this.minCount = minCount;
                this.label = label;
            }
        }

        /**
         * Keeps bins in ascending minCount order, so getLabelForCount can stop at the first bin
         * above the count.
         */
        private static class BinSet {
            private List<Bin> bins = new LinkedList<>();

            public BinSet() {
            }

            public void addBin(Bin bin) {
                // For example, with bins at 0, 10 and 100, adding 50 stops at i = 2 (100 > 50) and
                // inserts there. A bin equal to an existing one goes after it.
                int i;
                for (i = 0; i < bins.size(); i++) {
                    if (bins.get(i).getMinCount() > bin.getMinCount()) {
                        break;
                    }
                }
                bins.add(i, bin);
            }

            public void addBin(int minCount, String label) {
                addBin(new Bin(minCount, label));

            }

            /**
             * Returns the label of the last bin whose floor is at or below the count. For practice
             * bins and a count of 7, bins 0 and 5 match, bin 10 stops the loop, and the result is
             * ">=5". A count below every floor returns the empty string.
             */
            public String getLabelForCount(final int count) {
                String binLabel = "";
                for (Bin bin : bins) {
                    if (bin.minCount > count) {
                        // we know this bin has a floor above our count, so the current label is good
                        break;
                    }
                    binLabel = bin.label;
                }
                return binLabel;
            }
        }

        /**
         * Filled once in the static block below. After that they are only read.
         */
        private static BinSet profileBins = new BinSet();
        private static BinSet practiceBins = new BinSet();
        private static BinSet patientBins = new BinSet();

        static {
            profileBins.addBin(0, "<10");
            profileBins.addBin(10, ">=10");
            profileBins.addBin(100, ">=100");
            profileBins.addBin(1000, ">=1,000");
            profileBins.addBin(10000, ">=10,000");

            practiceBins.addBin(0, "<5");
            practiceBins.addBin(5, ">=5");
            practiceBins.addBin(10, ">=10");
            practiceBins.addBin(20, ">=20");
            practiceBins.addBin(50, ">=50");
            practiceBins.addBin(100, ">=100");

            patientBins.addBin(0, "<100");
            patientBins.addBin(100, ">=100");
            patientBins.addBin(1000, ">=1,000");
            patientBins.addBin(10000, ">=10,000");
            patientBins.addBin(100000, ">=100,000");
            patientBins.addBin(200000, ">=200,000");
            patientBins.addBin(300000, ">=300,000");
            patientBins.addBin(500000, ">=500,000");
            patientBins.addBin(1000000, ">=1,000,000");
            patientBins.addBin(1500000, ">1,500,000");
            patientBins.addBin(2000000, ">=2,000,000");
        }

        public static void putProfileCount(TimeTrace trace, int count) {
            trace.putMetric("ProfileCount", count);
            trace.putAttribute("ProfileCount Bin", profileBins.getLabelForCount(count));
        }

        public static void putPracticeCount(TimeTrace trace, int count) {
            trace.putMetric("PracticeCount", count);
            trace.putAttribute("PracticeCount Bin", practiceBins.getLabelForCount(count));
        }

        public static void putPatientCount(TimeTrace trace, int count) {
            trace.putMetric("PatientCount", count);
            trace.putAttribute("PatientCount Bin", patientBins.getLabelForCount(count));
        }

        // bin contact count using patient bins
        public static void putContactCount(TimeTrace trace, int count) {
            trace.putMetric("ContactCount", count);
            trace.putAttribute("ContactCount Bin", patientBins.getLabelForCount(count));
        }
    }
}
