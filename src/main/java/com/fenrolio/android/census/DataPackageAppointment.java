/*
 * Immutable bundle of an appointment's ids and start time together with the view holder that shows
 * it, so work started from that holder carries every value it needs; the Context is taken from the
 * holder.
 */
package com.fenrolio.android.census;

import android.content.Context;

public final class DataPackageAppointment {

    private final long appointmentId;
    private final long patientId;
    private final long locationId;
    private final long providerId;
    private final long startTime;
    private final CensusAdapter.AppointmentViewHolder appointmentDisplayFields;

    /**
     * The userId argument is stored as providerId, and the parameter order (startTime before
     * userId and locationId) differs from field order.
     */
    public DataPackageAppointment(long appointmentId, long patientId, long startTime, long userId, long locationId, CensusAdapter.AppointmentViewHolder appointmentDisplayFields) {
        this.appointmentId = appointmentId;
        this.patientId = patientId;
        this.startTime = startTime;
        this.providerId = userId;
        this.locationId = locationId;
        this.appointmentDisplayFields = appointmentDisplayFields;
    }

    public final long getAppointmentId() {
        return appointmentId;
    }

    public final long getPatientId() {
        return patientId;
    }

    public final long getLocationId() {
        return locationId;
    }

    public final long getProviderId() {
        return providerId;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final CensusAdapter.AppointmentViewHolder getAppointmentDisplayFields() {
        return appointmentDisplayFields;
    }

    /**
     * Delegates to the holder, so callers get whatever Context that holder reports.
     */
    public final Context getContext() {
        return getAppointmentDisplayFields().getContext();
    }
}
