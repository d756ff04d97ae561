/*
 * Read-only holder of a general state text and an integer value.
 */
package com.fenrolio.android.data;

public class CallParticipantConnectionStateForDevice {
    private String generalState;
    private int enumValue;

    public String getGeneralState() {
        return generalState;
    }

    public int getEnumValue() {
        return enumValue;
    }
}
