/*
 * Model for one entry in the provider or location filter menus. It holds a type constant, an id
 * and display text, and sorts case-insensitively by display name. Calling either query-preparation
 * method inherited from DatabaseInsertable throws NotImplementedException.
 */
package com.fenrolio.android;

import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents an item that will be displayed in/selected in the Filter menu.  This is the model object for
 * the provider and location menus.
 *
 */

public final class FilterMenuItem extends DatabaseInsertable implements Comparable<FilterMenuItem>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Possible values for the type field: 2 marks a location entry and 1 marks a provider entry.
     */
    public final static int TYPE_LOCATION = 2;
    public final static int TYPE_PROVIDER = 1;

    private final int type;
    private final long id;
    private final String displayText;

    public FilterMenuItem(int type, long id, String displayText) {
        this.type = type;
        this.id = id;
        this.displayText = displayText;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returning 1 for null places null items before all others. Comparison uses getName, so items
     * with blank text all compare equal under the placeholder.
     */
    public int compareTo(FilterMenuItem another) {

        if (another == null) {
            return 1;
        }

        return this.toString().compareToIgnoreCase(another.toString());
    }

    public String getName() {
        // Null, empty or whitespace-only text is replaced by a placeholder, which toString and
        // compareTo also use.
        if (StringUtils.isBlank(displayText)) {
            return "(not available)";
        }
        return displayText;
    }

    public String toString() {
        return getName();
    }

    public int getType() {
        return type;
    }

    @Override
    public void prepareDeleteQuery(SQLiteStatement statement) {
        throw new NotImplementedException("prepareDeleteQuery is not implemented for FilterMenuItem because it is not sync'd or stored.");
    }

    @Override
    public void prepareInsertQuery(SQLiteStatement statement) {
        throw new NotImplementedException("prepareInsertQuery is not implemented for FilterMenuItem because it is not sync'd or stored.");
    }
}
