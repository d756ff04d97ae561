/*
 * Lists the census sort choices, each with a numeric key and a display label.
 */
package com.fenrolio.android.data;

public enum CensusSortOrder
{
    /**
     * Keys are not in declaration order and skip 2 and 4, so the key, not the ordinal, identifies
     * a choice.
     */
    LOCATION_NAME(7, "Location, Name"),
    LOCATION_VISITDATE_NAME(8, "Location, Visit Date, Name"),
    LOCATION_VISITDATEDESC_NAME(9, "Location, Visit Date desc., Name"),
    LOCATION_ROOM_NAME(3, "Location, Room, Name"),
    LOCATION_ROOMDESC_NAME(5, "Location, Room desc., Name"),
    ROOM_NAME(6, "Room, Name"),
    NAME(1, "Name");

    private final int key;
    private final String displayName;

    public static final CensusSortOrder getDefault() {
        return CensusSortOrder.LOCATION_ROOM_NAME;
    }


    public int getKey() {
        return key;
    }


    public String getDisplayName() {
        return displayName;
    }


    private CensusSortOrder(int key, String displayName)
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * Scans every value; a key with no match, such as 2, returns null, so callers may need
     * getDefault.
     */
    public static CensusSortOrder fromKey(final int key) {
        for (CensusSortOrder censusSortOrder : CensusSortOrder.values()) {
            if (censusSortOrder.key == key) {
                return censusSortOrder;
            }
        }
        return null;
    }
}
