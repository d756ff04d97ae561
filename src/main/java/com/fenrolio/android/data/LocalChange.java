/*
 * Represents one pending local change as an id, an opaque byte payload and a sync version, stored
 * and read back through a local table. The constructors chain down to a private one, defaulting
 * the id to 0 and the sync version to "1260" when they are not given.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

public class LocalChange extends DatabaseInsertable implements Serializable {
    /**
     * Type codes are distinct powers of two, so they can be combined and tested as bit flags.
     */
    public static final int LOCAL_CHANGE_TYPE_PATIENT_CREATED = 1;
    public static final int LOCAL_CHANGE_TYPE_PATIENT_NOTE_UPDATED = 2;
    public static final int LOCAL_CHANGE_TYPE_PATIENT_IDENTIFIER_UPDATED = 4;
    public static final int LOCAL_CHANGE_TYPE_PATIENT_OTHER_UPDATED = 8;
    public static final int LOCAL_CHANGE_TYPE_VISIT_CREATED = 16;
    public static final int LOCAL_CHANGE_TYPE_VISIT_APPROVED = 32;
    public static final int LOCAL_CHANGE_TYPE_VISIT_UPDATED = 64;
    public static final int LOCAL_CHANGE_TYPE_VISIT_DELETED = 128;
    public static final int LEGACY_DO_NOT_USE_ANYMORE_MESSAGE_READ = 256;

    public static final int MESSAGE_COMPOSED = 1024;
    public static final int DOCUMENT_ANSWER_CHANGED = 2048;
    public static final int MESSAGE_DELETED = 4096;
    public static final int CONVERSATION_DELETED = 8192;
    public static final int CONVERSATION_READ = 16384;
    public static final int USER_CONTROLLED_PREFERENCES = 32768;

    private static final long serialVersionUID = 1;

    private final long id;
    private final byte[] changeData;
    private final String syncVersion;

    public LocalChange(final long visitId) {
        this(visitId, null);
    }

    protected LocalChange(final byte[] changeData) {
        this(0, changeData);
    }

    protected LocalChange(final long visitOrPatientId, final byte[] changeData) {
        this(visitOrPatientId, changeData, "1260");
    }

    private LocalChange(final long id, final byte[] changeData, final String syncVersion) {
        this.id = id;
        this.changeData = changeData;
        this.syncVersion = syncVersion;
    }

    public final long getId() {
        return id;
    }

    public final byte[] getData() {
        return changeData;
    }

    /**
     * Parses the stored string; the values set by the constructors and by createFromCursor are
     * numeric, such as 1260.
     */
    public final int getSyncVersion() {
        return Integer.valueOf(syncVersion);
    }

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement sqLiteStatement) {
        sqLiteStatement.bindLong(1, getId());
    }

    @Override
    public final void prepareInsertQuery(final SQLiteStatement sqLiteStatement) {
        // A null payload is bound as an empty blob; the payload goes to index 1 and the sync
        // version to index 2.
        byte[] data = changeData == null ? new byte[0] : changeData;
        sqLiteStatement.bindBlob(1, data);
        sqLiteStatement.bindLong(2, getSyncVersion());
    }
    
    /**
     * Reads id, payload and sync version from columns 0, 1 and 2, turning the int version into the
     * string form the field holds.
     */
    public static final LocalChange createFromCursor(final Cursor c) {
		final long id = c.getLong(0);
		final byte[] changeData = c.getBlob(1);
		final int syncVersion = c.getInt(2);
		return new LocalChange(id, changeData, String.valueOf(syncVersion));
	}
}
