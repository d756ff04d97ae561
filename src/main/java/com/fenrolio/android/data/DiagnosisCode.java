/*
 * Represents one diagnosis code, with an id, short and long names, a deleted flag and a list of
 * suggested code ids, and moves it between three forms. createFromData parses it from a binary
 * stream, createFromCursor rebuilds it from a query row, and prepareInsertQuery binds it into a
 * statement whose five parameters follow the column order the cursor reader expects. All fields
 * are final, and the suggested-code list is kept as the reference it was given.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DiagnosisCode extends DatabaseInsertable implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final long ID_OTHER = 1L;

    private final long id;
    private final String name;
    private final String longName;
    private final boolean isDeleted;
    final private List<Long> suggestedCodes;
    /**
     * Shared entry for the Other choice with id ID_OTHER (1); unlike parsed codes, its
     * suggested-code list is null.
     */
    public static final DiagnosisCode OTHER_PLACEHOLDER = new DiagnosisCode(ID_OTHER, "Other", false, null, "Other");

    /**
     * Builds a code carrying only its id, which is all prepareDeleteQuery binds; the name stays
     * null, so toString returns null.
     */
    public DiagnosisCode(long id) {
        this(id, null, false, null, "");
    }

    private DiagnosisCode(long id, String name, boolean isDeleted, List<Long> suggestedCodes, String longName) {
        this.id = id;
        this.name = name;
        this.isDeleted = isDeleted;
        this.suggestedCodes = suggestedCodes;
        this.longName = longName;
    }

    @Override
    public final void prepareInsertQuery(SQLiteStatement statement) {
        // Binding order sets the column layout that createFromCursor reads back: 1 id, 2 name, 3
        // deleted as 1 or 0, 4 suggested codes as text, 5 long name. Null names are stored as
        // empty strings.
        statement.bindLong(1, id);
        statement.bindString(2, this.name == null ? "" : this.name);
        statement.bindLong(3, this.isDeleted ? 1 : 0);
        statement.bindString(4, PMDUtils.writeLongList(this.suggestedCodes));
        statement.bindString(5, this.longName == null ? "" : this.longName);
    }

    @Override
    public final void prepareDeleteQuery(SQLiteStatement statement) {
        statement.bindLong(1, id);
    }

    public static final DiagnosisCode createFromData(DataInputStream dis) throws IOException {
        // Stream order is fixed: a 4-byte id widened to long, then short name, deleted flag, long
        // name, and a count followed by that many 8-byte code ids. Reading out of order would
        // misalign every later field.
        long parsedId = dis.readInt();
        String parsedShortName = dis.readUTF();
        boolean parsedDeleted = dis.readBoolean();
        String parsedLongName = dis.readUTF();
        List<Long> suggestedCodes = new ArrayList<Long>();
        final int numSuggestedCodes = dis.readInt();
        // A count of zero or a negative count leaves the list empty, so a parsed code never has a
        // null list.
        for (int i = 0; i < numSuggestedCodes; i++) {
            suggestedCodes.add(dis.readLong());
        }

        return new DiagnosisCode(parsedId, parsedShortName, parsedDeleted, suggestedCodes, parsedLongName);
    }

    @Override
    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getLongName() {
        return longName;
    }

    public final boolean isDeleted() {
        return isDeleted;
    }

    public static final DiagnosisCode createFromCursor(Cursor c) {
        final long parsedId = c.getLong(0);
        final String parsedName = c.getString(1);
        // Any positive stored value means deleted, which matches the 1 written by
        // prepareInsertQuery.
        final boolean parsedDeleted = c.getLong(2) > 0;
        final List<Long> suggestedCodes = PMDUtils.parseLongList(c.getString(3));
        final String longName = c.getString(4);

        return new DiagnosisCode(parsedId, parsedName, parsedDeleted, suggestedCodes, longName);
    }

    @Override
    public String toString() {
        return getName();
    }


    public List<Long> getSuggestedCodes() {
        return suggestedCodes;
    }

    @Override
    public String stringToSearch() {
        return getName() + " : " + getLongName();
    }
}
