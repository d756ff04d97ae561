/*
 * Keeps one VisitCacheEntry per patient id, summarising that patient's visits, and fills it lazily
 * from the database. On each lookup in multi-census mode, getOrInsertCacheEntry drops any entry
 * whose latest visit belongs to a census group other than the selected one. On a miss it loads
 * that patient, limited to group 0 plus the accessible groups. loadCacheEntriesFromDatabase
 * queries visits for a batch of patients and keeps those in the allowed groups. It compares each
 * visit's date with the profile date and folds the visit into the patient's entry. Patients left
 * without visits get empty entries, and entries updated in the batch get their badge built and are
 * then locked. Loads are serialized by one lock shared by all instances.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Preferences;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.singletons.Singletons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public final class VisitCache {

    /**
     * Static, so loads from every VisitCache instance are serialized on the same lock.
     */
    private static final Object cacheEntryLoadingMutex = new Object();
    /**
     * A missing key means the patient is not loaded yet; an empty entry means it was loaded and no
     * visit was kept.
     */
    private final Map<Long, VisitCacheEntry> lastVisitByPatientId = new HashMap<Long, VisitCacheEntry>();

    private final long userId;
    private final Context context;

    VisitCache(long userId, Context context) {
        this.userId = userId;
        this.context = context;
    }

    public final void putCacheEntry(long patientId, VisitCacheEntry entry) {
        lastVisitByPatientId.put(patientId, entry);
    }

    /**
     * The userId and context parameters shadow the fields: userId is passed to the load, while the
     * load itself reads the field context.
     */
    public final VisitCacheEntry getOrInsertCacheEntry(long patientId, long userId, Context context) {


        VisitCacheEntry currentEntry = getExistingCacheEntry(patientId);

        //If in multi census mode, and the visit in the cache entry is for the wrong census group, remove it.
        if (PMDUtils.isMultiCensus(context)) {
            // Example: the entry's latest visit is in group 7 while group 3 is selected, so the
            // entry is removed and reloaded below; empty entries with no visit are kept.
            if (currentEntry != null
                    && currentEntry.getMostRecentVisit() != null
                    && currentEntry.getMostRecentVisit().getCensusGroup() != Singletons.getCensusSettings().getSelectedCensusGroupIdOrZero()) {
                lastVisitByPatientId.remove(patientId);
            }
        }

        //If cache entry does not exist, create it.
        if (!lastVisitByPatientId.containsKey(patientId)) {
            List<Long> accessibleCensusGroups = new ArrayList<>();
            //Always add a group ID of zero.  This allows visits with no census group to be included in the cache entry.
            accessibleCensusGroups.add(0L);
            if (PMDUtils.isMultiCensus(context)) {
                // Adds the ids, the map's keys, of every census group the user can access.
                accessibleCensusGroups.addAll(DatabaseHelper.get().getGroups().getAccessibleCensusGroups(context).keySet());
            }
            //Load cache entry from the database.
            loadCacheEntriesFromDatabase(Arrays.asList(new Patient(patientId)),
                    PMDUtils.getProfileCalendar(),
                    userId,
                    accessibleCensusGroups);
        }
        // The entry is read again from the map, which the load has just filled for this patient.
        return getExistingCacheEntry(patientId);
    }



    public final VisitCacheEntry getExistingCacheEntry(long patientId) {
        return lastVisitByPatientId.get(patientId);
    }

    public final void loadCacheEntriesFromDatabase(final List<? extends DatabaseInsertable> patients,
                                                   final LocalDate profileDate,
                                                   final long currentUserId,
                                                   final Collection<Long> censusGroupIds) {
        Preferences prefs = DatabaseHelper.get().getPreferences().getPreferences(context);
        // With no stored preferences the interval falls back to 1 day.
        final int patientShouldBeVisitedEveryXDays = prefs == null ? 1 : prefs.getPatientsShouldBeVisitedEveryXDays();

        synchronized (cacheEntryLoadingMutex) {

            // Every requested id starts here and is removed once a kept visit for it is processed;
            // those left over get empty entries.
            final Set<Long> patientIdsWithNoVisits = new HashSet<Long>(patients.size());
            for (DatabaseInsertable pi : patients) {
                patientIdsWithNoVisits.add(pi.getId());
            }

            final Map<Long, VisitCacheEntry> cacheUpdatesByPatient = new HashMap<Long, VisitCacheEntry>();

            List<Visit> visits = new ArrayList<Visit>();

            DatabaseHelper.get().getVisits().getVisitsForPatientsUnordered(patients,
                    new QueryResultHandler<Visit>() {
                @Override
                public void handleResult(Cursor results) {
                    while (results.moveToNext()) {
                        Visit v = Visit.createFromCursor(results);
                        // A null collection disables filtering, and group 0 is always kept; with
                        // groups {0, 4}, a visit in group 9 is skipped.
                        if (censusGroupIds == null || censusGroupIds.contains(v.getCensusGroup()) || v.getCensusGroup() == 0) {
                            visits.add(v);
                        }
                    }
                }
            }, context);


            // Extras are loaded only when badges exist, the same condition under which
            // processVisit collects badges.
            if (DatabaseHelper.get().getCharges().hasAnyBadges()) {
                DatabaseHelper.get().getVisits().populateExtrasForVisits(visits, null, context);
            }

            for (Visit v : visits) {

                LocalDate dateOfVisit = v.getLocalDate();
                int dayDifference;
                // A visit after the profile date gets -1 and one on the same day gets 0, both
                // below any interval of 1 or more, so either can mark the patient as seen.
                if (dateOfVisit.isAfter(profileDate)) {
                    dayDifference = -1;
                } else if (dateOfVisit.isEqual(profileDate)) {
                    dayDifference = 0;
                } else {
                    dayDifference = PMDUtils.getDayDifference(profileDate, dateOfVisit);
                }


                boolean isMadeByCurrentUser = v.isDraftForUser(currentUserId);

                // Comparing first days of the month also compares the year, so the same month in
                // another year is not the same month.
                LocalDate firstDayOfProfileMonth = profileDate.withDayOfMonth(1);
                LocalDate firstDayOfVisitMonth = dateOfVisit.withDayOfMonth(1);
                boolean isSameMonth = firstDayOfVisitMonth.isEqual(firstDayOfProfileMonth);

                // Reuses an existing entry; if an earlier load locked it, processVisit returns at
                // once and the entry stays unchanged.
                VisitCacheEntry entry = getExistingCacheEntry(v.getPatientId());
                if (entry == null) {
                    entry = new VisitCacheEntry();
                    putCacheEntry(v.getPatientId(), entry);
                }
                entry.processVisit(v, dayDifference, patientShouldBeVisitedEveryXDays, isMadeByCurrentUser, isSameMonth, context);
                // Records only the entries touched in this batch, so only they get badges built
                // and are locked below.
                cacheUpdatesByPatient.put(v.getPatientId(), entry);
                patientIdsWithNoVisits.remove(v.getPatientId());
            }

            for (Long patientId : patientIdsWithNoVisits) {
                VisitCacheEntry emptyEntry = new VisitCacheEntry();
                // put replaces any existing entry, so a patient whose visits were all filtered out
                // gets a fresh empty entry.
                putCacheEntry(patientId, emptyEntry);
            }

            for (VisitCacheEntry entry : cacheUpdatesByPatient.values()) {
                entry.getBadge(context); //Generate badge so it can be rendered efficiently in list view while scrolling.
                entry.lockFromFurtherUpdates();
            }
        }
    }




    public final long getUserId() {
        return userId;
    }

}
