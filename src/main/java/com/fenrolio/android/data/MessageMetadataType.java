/*
 * Lists the known message metadata types with their integer wire values. Only one type,
 * MEETING_STARTED with the value 0, is defined.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

public enum MessageMetadataType {

    MEETING_STARTED(0);

    private final int intValue;

    MessageMetadataType(int intValue) {
        this.intValue = intValue;
    }

    private final int getIntValue() {
        return intValue;
    }

    /**
     * Linear scan over the constants. An unmatched value is logged as an IllegalArgumentException
     * but not thrown, and null is returned.
     */
    public static MessageMetadataType fromValue(int intVal) {
        for(MessageMetadataType m: MessageMetadataType.values()) {
            if(m.getIntValue() == intVal)
                return m;
        }

        String message = "Unknown Message Metadata Type: " + intVal;
        PMDUtils.logError(new IllegalArgumentException(message), message);
        return null;
    }

}
