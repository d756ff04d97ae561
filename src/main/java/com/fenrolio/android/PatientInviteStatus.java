package com.fenrolio.android;

/**
 * Defines the status of a patient's personal health record invite
 */
public enum PatientInviteStatus {

    /**
     * No attempt has been made to invite this patient
     */
    INACTIVE(0),

    /**
     * The patient has an invite pending in the system
     */
    PENDING(1),

    /**
     * The patient has accepted the invitation
     */
    ACTIVE(2),

    /**
     * The account was disabled
     */
    DISABLED(3);

    /**
     * This explicit code is kept apart from Enum.ordinal(), so reordering the constants does not
     * change what getOrdinal returns.
     */
    private final int ordinal;

    PatientInviteStatus(int ordinal) {
        this.ordinal = ordinal;
    }

    public final int getOrdinal() {
        return ordinal;
    }

}
