package com.fenrolio.android.database;

/**
 * A charge or a diagnosis code
 */
public class AppointmentCode {
    /**
     * The note is applied to an appointment only when the id is 1. See
     * AppointmentsTableHelper.addAppointmentCodes.
     */
    private final long id;
    private final String note;
    private final boolean isChargeCode;

    public AppointmentCode(long id, String note, boolean isChargeCode) {
        this.id = id;
        this.note = note;
        this.isChargeCode = isChargeCode;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    /** Whether we should think of this appointment code as a diagnosis or a charge. If it returns false we should
     * think of it as a diagnosis. */
    public boolean isChargeCode() {
        return isChargeCode;
    }
}
