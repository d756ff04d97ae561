/*
 * Fills one census row's last-visit, rounding, cell-phone and badge views from a cached visit
 * record, and is run as a Runnable. run() first checks that the row's last-visit field still
 * belongs to the same patient. It then builds the text in this order: provider initials or a visit
 * count, a narrow space, a date, an optional "!" and an optional leading "?". Colour and bold
 * weight follow the same rule as the "!" marker. Every Context it uses is taken from the
 * last-visit TextView, so that view must exist before run() is called.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.VisitCacheEntry;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
* Uses a cached VisitCacheEntry retrieved from the database and populates
 * the data into the last-visit views.
*/
public final class LastVisitFieldUpdater implements Runnable {
    private final static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "LastVisitFieldUpdater");

    /** Formatters used to display the last visit date. */
    private final static DateTimeFormatter lastVisitDateFormatterForActivePatient = DateTimeFormat.forPattern("M/d"),
        lastVisitDateFormatterForActivePatientPreviousYear = DateTimeFormat.forPattern("yyyy"),
        lastVisitDateFormatterForInactivePatient = DateTimeFormat.forPattern("M/d/yyyy");

    /**
     * Narrow separator placed between the parts of the last-visit text and before the "!" marker.
     */
    private final static char THIN_SPACE = 0x200A;

    /** Holds the patient data and references to the views. */
    private final DataPackagePatient dataPackage;

    /** The cached whole visit database object. */
    private final VisitCacheEntry cachedVisit;

    /**
     * cachedVisit may be null, in which case run() shows the no-recent-visits text and leaves the
     * badges view empty.
     */
    public LastVisitFieldUpdater(DataPackagePatient dataPackage, VisitCacheEntry cachedVisit) {
        this.dataPackage = dataPackage;

        this.cachedVisit = cachedVisit;
    }

    @Override
    public final void run() {
        // if the patientId does not match the TextView, don't do anything
        if (dataPackage.getPatientId() != dataPackage.getLastVisitField().getPatientId()) {
            // This stops a row that now shows another patient from being overwritten with this
            // patient's data.
            return;
        }

        String lastVisitString;
        // Starts as true so that a patient with no usable visit is shown as needing to be seen,
        // which for an active patient means coloured, bold and marked with "!".
        boolean needsToBeSeen = true;

        if (cachedVisit == null) {
            lastVisitString = getNoRecentVisitsText();
        } else {

            long lastVisitProvider = cachedVisit.getMostRecentVisitProvider();
            LocalDate lastVisitDate = cachedVisit.getMostRecentVisitDate();

            // A provider id of 0 or a missing date is treated the same as having no cached visit.
            if (lastVisitProvider == 0 || lastVisitDate == null) {
                lastVisitString = getNoRecentVisitsText();
            } else {
                needsToBeSeen = cachedVisit.needsToBeSeen();


                String lastVisitPersonInitials = null;

                // with more than one last visit, show the visit count instead of the provider initials
                if (cachedVisit.getLastVisitCount() > 1) {
                    // For example, a count of 3 shows "3x" where the provider initials would
                    // otherwise go.
                    lastVisitPersonInitials = cachedVisit.getLastVisitCount() + "x";
                } else {
                    // fall back to "n/a" when the provider profile is not found
                    Profile lastVisitProviderProfile = DatabaseHelper.get().getProfiles().getProfileWithDisabled(lastVisitProvider, getContext());
                    lastVisitPersonInitials = lastVisitProviderProfile != null ? lastVisitProviderProfile.getInitials() : "n/a";
                }

                StringBuilder builder = new StringBuilder(lastVisitPersonInitials);

                builder.append(THIN_SPACE);

                // Inactive patients always get the full month/day/year form with no zero padding.
                DateTimeFormatter lastVisitDateFormatter = lastVisitDateFormatterForInactivePatient;

                // active patients use a different date formatter
                if (dataPackage.isPatientActive()) {
                    final LocalDate todaysDate = PMDUtils.getProfileCalendar();

                    // visits from a previous year show only the year
                    if (lastVisitDate.getYear() < todaysDate.getYear()) {
                        // Only the calendar year is compared, so a visit late in an earlier year
                        // still shows only its year.
                        lastVisitDateFormatter = lastVisitDateFormatterForActivePatientPreviousYear;
                    } else {
                        // Same-year visits show month/day without the year. A visit dated in a
                        // later year than today also takes this branch.
                        lastVisitDateFormatter = lastVisitDateFormatterForActivePatient;
                    }
                }

                builder.append(lastVisitDateFormatter.print(lastVisitDate));

                if (needsToBeSeen && dataPackage.isPatientActive()) {
                    // This is the same condition that later picks the "needs to be seen" colour
                    // and bold weight, so the marker and the styling always agree.
                    builder.append(THIN_SPACE).append("!");
                }

                if (cachedVisit.hasAnyDrafts()) {
                    builder.insert(0, THIN_SPACE);
                    // Because each insert goes at index 0, inserting the space first and then '?'
                    // gives "?", a space, then the initials. For example, "AB", a space and the
                    // date becomes "?", a space, "AB", a space and the date.
                    builder.insert(0, '?');
                }

                lastVisitString = builder.toString();
            }
        }

        final int lastVisitTextColor = needsToBeSeen && dataPackage.isPatientActive()
            ? getContext().getColor(R.color.Census_PatientNeedsToBeSeen)
            : getContext().getColor(R.color.Census_PatientWasSeen);

        dataPackage.getLastVisitField().getLastVisit().setTextColor(lastVisitTextColor);
        dataPackage.getLastVisitField().getLastVisit().setTypeface(null,
            needsToBeSeen && dataPackage.isPatientActive()
                ? Typeface.BOLD
                : Typeface.NORMAL);
        dataPackage.getLastVisitField().getLastVisit().setText(lastVisitString);

        if (dataPackage.getLastVisitField().getRounding() != null) {
            // Skipped when the row has no rounding view. Otherwise the rounding provider's
            // initials are trimmed before they are shown.
            dataPackage.getLastVisitField().getRounding().setText(StringUtils.trim(PMDUtils.notNull(dataPackage.getRoundingProviderInitials())));
        }

        boolean isCellPhone = false;

        // For inactive patients, when the search query is a cell number, show the cell phone instead of the last-visit text.
        if (!dataPackage.isPatientActive()) {
            final String cellNumber = PMDUtils.toStandardCellPhoneSearchText(dataPackage.getSearchQuery()).first;

            // The text counts as a cell number only when it is exactly ten characters and every
            // one is an ASCII digit.
            isCellPhone = CharMatcher.inRange('0', '9').matchesAllOf(cellNumber) && cellNumber.length() == 10;

            dataPackage.getLastVisitField().getCellPhone().setVisibility(isCellPhone ? View.VISIBLE : View.GONE);
            // The cell phone and the last-visit text swap visibility. For active patients neither
            // view's visibility is changed here.
            dataPackage.getLastVisitField().getLastVisit().setVisibility(isCellPhone ? View.GONE : View.VISIBLE);
        }

        if (dataPackage.getLastVisitField().getBadges() != null) {
            // When no charge has badges, the badges view keeps whatever text it already had.
            if (DatabaseHelper.get().getCharges().hasAnyBadges()) {
                final TextView setWith = dataPackage.getLastVisitField().getBadges();

                final CharSequence charSequence = cachedVisit != null ? cachedVisit.getBadge(setWith.getContext()) : null;

                if (charSequence != null) {
                    setWith.setText(charSequence, TextView.BufferType.SPANNABLE);
                } else {
                    setWith.setText("");
                }
            }
        }
    }

    /**
     * Gets the display for a patient that has no recent visits.
     *
     * @return the String to display
     */
    private String getNoRecentVisitsText() {
        final StringBuilder sb = new StringBuilder();

        // The "!" suffix for active patients matches the marker that run() adds for a dated visit.
        sb.append(getContext().getString(R.string.census_no_recent_visits));

        if (dataPackage.isPatientActive()) {
            sb.append(THIN_SPACE).append("!");
        }

        return sb.toString();
    }

    private Context getContext() {
        return dataPackage.getLastVisitField().getLastVisit().getContext();
    }
}
