/*
 * Holds a modifier as an immutable id, name and deleted flag. It is read from a sync data stream
 * or a database cursor and written back through bound SQLite insert and delete statements. The
 * stream layout always carries the id and the deleted flag.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public final class Modifier extends DatabaseInsertable implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "Modifier");
    private final long id;
    private final String name;
    private final boolean isDeleted;

    /**
     * An id-only instance has a null name and is not deleted. On insert the name is stored as an
     * empty string.
     */
    public Modifier(long id) {
        this(id, null, false);
    }

    private Modifier(long id, String name, boolean isDeleted) {
        this.id = id;
        this.name = name;
        this.isDeleted = isDeleted;
    }

    @Override
    public final void prepareInsertQuery(SQLiteStatement insertStatement) {
        // Parameters 1 to 3 are id, name and deleted flag (1 or 0). A null name becomes "".
        insertStatement.bindLong(1, id);
        insertStatement.bindString(2, name != null ? name : "");
        insertStatement.bindLong(3, isDeleted ? 1 : 0);
    }

    @Override
    public final void prepareDeleteQuery(SQLiteStatement deleteStatement) {
        deleteStatement.bindLong(1, id);
    }

    /**
     * Reads an int id, a UTF name and a boolean in that order, which must match the writer. The
     * int is widened to long.
     */
    public static final Modifier createFromData(DataInputStream dataInputStream) throws IOException {

        long id = dataInputStream.readInt();
        String name = dataInputStream.readUTF();
        boolean isDeleted = dataInputStream.readBoolean();
        return new Modifier(id, name, isDeleted);
    }

    @Override
    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public static final Modifier createFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        // Unlike Location, only exactly 1 counts as deleted, so a stored 2 reads as not deleted.
        boolean isDeleted = cursor.getLong(2) == 1;
        return new Modifier(id, name, isDeleted);
    }

    @Override
    public final String toString() {
        // Returns the name, which is null for an id-only instance.
        return getName();
    }

}
