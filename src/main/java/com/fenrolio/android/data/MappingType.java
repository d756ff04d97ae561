/*
 * Enumerates the kinds of entity that an attachment can be mapped to, each with a fixed numeric
 * value for storage. Lookups by value or by exact constant name return null when nothing matches.
 */
package com.fenrolio.android.data;

public enum MappingType {
    VISIT(0),
    MESSAGE(1),
    PATIENT(2),
    PROFILE(3),
    WORK(4),
    WORK_ACTIVITY(5),
    MESSAGE_COMPOSE(6);

    /**
     * The stored numeric form. PatientAttachmentRef carries it as a plain long.
     */
    public final long val;

    MappingType(final long val) {
        this.val = val;
    }

    public static MappingType fromVal(long val) {
        for (MappingType t : MappingType.values()) {
            if (t.val == val) {
                return t;
            }
        }
        return null;
    }

    /**
     * Case-sensitive match against the constant name. "visit" and null both return null.
     */
    public static MappingType fromName(String val) {
        for (MappingType t : MappingType.values()) {
            if (t.name().equals(val)) {
                return t;
            }
        }
        return null;
    }

}
