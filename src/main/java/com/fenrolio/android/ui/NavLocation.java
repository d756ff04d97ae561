/*
 * Names the navigation destinations, each paired with the SearchType used there; DRAFTS has none.
 */
package com.fenrolio.android.ui;

import com.fenrolio.android.common.SearchType;

public enum NavLocation {

    DRAFTS(null),
    CENSUS(SearchType.PATIENT),
    APPOINTMENTS(SearchType.PATIENT),
    MESSAGES(SearchType.MESSAGES);

    public final SearchType searchType;

    NavLocation(final SearchType searchType) {
        this.searchType = searchType;
    }

    /**
     * Scans values() and returns null for an ordinal with no constant, such as 4 or -1, instead of
     * throwing.
     */
    public static NavLocation forOrdinal(int ordinal) {
        for (NavLocation navLocation : values()) {
            if (navLocation.ordinal() == ordinal) {
                return navLocation;
            }
        }
        return null;
    }
}
