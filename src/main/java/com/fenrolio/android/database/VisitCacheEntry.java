/*
 * Accumulates one patient's visit summary from repeated processVisit calls. It tracks the latest
 * visit date with its visit and creator, how many visits share that date, whether a draft by the
 * current user was seen, whether the patient still needs a visit, and the badge characters
 * collected. Once lockFromFurtherUpdates has run, processVisit does nothing. getBadge builds the
 * display once from the collected characters and then drops them.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.visits.VisitBadgeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.LocalDate;

public final class VisitCacheEntry {

	private boolean isLocked = false;

    private LocalDate mostRecentVisitDate;

    private Visit mostRecentVisit;
    private long mostRecentVisitProvider;
    private int lastVisitCount = 0;
	private boolean hasAnyDrafts;
	/**
	 * Starts true and is only ever switched to false, by a recent visit whose charge codes count
	 * as seen.
	 */
	private boolean needsToBeSeen = true;
	private List<Character> badges;
	private CharSequence badge;
	private long patientId;
	
	
	public final void processVisit(Visit mostRecentVisit, int dayDifference, int patientShouldBeVisitedEveryXDays, boolean isMadeByCurrentUser,
            boolean isSameMonth, Context context) {

        if (isLocked) {
            return;
        }

        this.patientId = mostRecentVisit.getPatientId();

        // Example: a visit on day 5 followed by one on day 9 resets the count to 1 on day 9;
        // another day-9 visit raises it to 2, while earlier visits leave these fields alone. A
        // same-day visit by the current user replaces the stored visit but not the provider.
        if (mostRecentVisitDate == null || mostRecentVisit.getLocalDate().isAfter(mostRecentVisitDate)) {
            this.mostRecentVisit = mostRecentVisit;
            mostRecentVisitDate = this.mostRecentVisit.getLocalDate();
            mostRecentVisitProvider = mostRecentVisit.getCreatorId();
            lastVisitCount = 1;

        } else if (PMDUtils.isSameDay(mostRecentVisit.getLocalDate(), mostRecentVisitDate)) {
            lastVisitCount++;
            if(isMadeByCurrentUser) {
                this.mostRecentVisit = mostRecentVisit;
            }
        }

        // Set by any processed visit of the current user, not only one on the latest date.
        if(isMadeByCurrentUser) {
            hasAnyDrafts = true;
        }

        // Here mostRecentVisit is the parameter, meaning the visit being processed, not the stored
        // field.
        if (dayDifference < patientShouldBeVisitedEveryXDays &&
                mostRecentVisit.doesMarkPatientAsSeenBasedOnChargeCodes(context)) {
            needsToBeSeen = false;
        }

        // Badges come only from visits in the profile's month, and only when any badges exist.
        if (DatabaseHelper.get().getCharges().hasAnyBadges() && isSameMonth) {
            Collection<? extends Character> visitsBadge = mostRecentVisit.getBadges(context);
            if (visitsBadge != null && !visitsBadge.isEmpty()) {
                if (badges == null) {
                    //Start with space allocated for 0 badges.
                    badges = new ArrayList<Character>(0);
                }
                badges.addAll(visitsBadge);
            }
        }
	}

	/*
	 * After this method returns, this entry will never change. Once locked, the
	 * update method always returns immediately without affecting any values.
	 */
	public final void lockFromFurtherUpdates() {
		isLocked = true;
	}

	public final Visit getMostRecentVisit() {
		return mostRecentVisit;
	}

    public final long getMostRecentVisitProvider() {
        return mostRecentVisitProvider;
    }

    public final LocalDate getMostRecentVisitDate() {
        return mostRecentVisitDate;
    }

	public final int getLastVisitCount()
	{
		return lastVisitCount;
	}

	public final boolean hasAnyDrafts()
	{
		return hasAnyDrafts;
	}

	public final boolean needsToBeSeen()
	{
		return needsToBeSeen;
	}
	
	public final CharSequence getBadge(Context context)
	{
		// Built at most once; badges is then cleared and later calls return the stored result,
		// while an entry with no collected badges returns null.
		if(badge == null && badges != null) {
			badge = new VisitBadgeBuilder(context.getColor(R.color.nicered_opaque)).buildBadgeDisplay(badges);
			badges = null;
		}
		return badge;
	}
   

}
