package com.fenrolio.android.census;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.VisitsTableHelper;

import java.util.List;

/**
 * A {@link Runnable} that updates the appointment's start time display on the UI thread
 * after its data has been loaded on a background thread.
 */
public final class AppointmentFieldUpdater implements Runnable {

    private final DataPackageAppointment dataPackage;
    private final List<Visit> visitsForAppointment;

    /**
     * Constructor.
     *
     * @param dataPackage the data package for populating this holder
     * @param visitsForAppointment visits linked to this appointment.
     *              Can be null or empty if there were no visits or the visits weren't retrieved.
     */
    public AppointmentFieldUpdater(@NonNull final DataPackageAppointment dataPackage,
                                   @Nullable final List<Visit> visitsForAppointment) {
        this.dataPackage = dataPackage;
        this.visitsForAppointment = visitsForAppointment;
    }

    @Override
    public final void run() {
        // Visits are loaded on a background thread, so by the time this runs the holder may be
        // showing another appointment. Comparing the two ids keeps stale data off a recycled row.
        if (dataPackage.getAppointmentId() != dataPackage.getAppointmentDisplayFields().getAppointmentId()) {
            // This view was reused before we could update it, don't show it
            return;
        }

        // A patient needs to be seen if two conditions are met:
        // 1) a patient has been attached to the appointment and the appointment's start time
        // is not in the future; and
        // 2) no visits have been saved for the appointment.
        StringBuilder startTimeText
                = new StringBuilder(PMDUtils.getShortTimeStringNoDate(dataPackage.getStartTime()));
        final boolean patientNeedsToBeSeen =
                dataPackage.getPatientId() > 0
                        &&   // Condition 1
                        !PMDUtils.isDateInTheFuture(PMDUtils.getProfileCalendar(dataPackage.getStartTime()))
                        && (visitsForAppointment == null
                        || visitsForAppointment.isEmpty());   // Condition 2
        if (patientNeedsToBeSeen) {
            // Each marker is inserted at index 0, so the space goes in before the mark. "10:30"
            // becomes "! 10:30".
            startTimeText.insert(0, ' ');
            startTimeText.insert(0, '!');
        }

        // This runs after the "!" step, so a draft mark ends up leftmost: "? ! 10:30".
        if (VisitsTableHelper.findDraftVisitForUserInCollection(
                dataPackage.getProviderId(),
                visitsForAppointment) != null) {
            // This appointment has a draft visit for the current user
            startTimeText.insert(0, ' ');
            startTimeText.insert(0, '?');
        }

        // The color follows only patientNeedsToBeSeen. A draft marker alone does not change it.
        final int whichColorToUse =
                patientNeedsToBeSeen ? R.color.Census_PatientNeedsToBeSeen : R.color.Census_PatientWasSeen;
        final int startTimeColor = dataPackage.getContext().getColor(whichColorToUse);
        dataPackage.getAppointmentDisplayFields().getStartTime().setTextColor(startTimeColor);
        dataPackage.getAppointmentDisplayFields().getStartTime().setText(startTimeText.toString());
    }
}
