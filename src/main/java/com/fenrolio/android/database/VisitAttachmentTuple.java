/*
 * Immutable pair of a visit id and an attachment id, forming one row of the visit-to-attachment
 * link table. It binds both ids to insert and delete statements, and can be built from values, a
 * data stream or a cursor.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 
 * supports CREATE TABLE visit_attachments (visit_id LONG, attachment_id LONG);
 * 
 *
 */
public final class VisitAttachmentTuple extends DatabaseInsertable implements Serializable {
	private static final long serialVersionUID = 1L;

    private final long visitId;
    private final long attachmentId;

    private VisitAttachmentTuple(long visitId, long attachmentId) {
        this.visitId = visitId;
        this.attachmentId = attachmentId;
    }

    public final long getVisitId() {
    	return visitId;
    }
    
    public final long getAttachmentId() {
    	return attachmentId;
    }

    @Override
    public final void prepareDeleteQuery(SQLiteStatement deleteSingleItemQuery) {
        // Index 1 is the visit id and index 2 the attachment id, matching the "visit_id = ? AND
        // attachment_id = ?" order of the delete statement.
        deleteSingleItemQuery.bindLong(1, visitId);
        deleteSingleItemQuery.bindLong(2, attachmentId);
    }

    @Override
    public final void prepareInsertQuery(SQLiteStatement insertSingleItemQuery) {
    	insertSingleItemQuery.bindLong(1, visitId);
    	insertSingleItemQuery.bindLong(2, attachmentId);
    }

    public static final VisitAttachmentTuple createFromValues(long visitId, long attachmentId) {
        return new VisitAttachmentTuple(visitId, attachmentId);
    }

    public static final VisitAttachmentTuple createFromData(DataInputStream in, Context context) throws IOException {
        // Reads two 4-byte ints and widens them to long, visit id first; a stream ending early
        // throws an IOException.
        long visitId = in.readInt();
        long attachmentId = in.readInt();
        return createFromValues(visitId, attachmentId);
    }

    public static final VisitAttachmentTuple createFromCursor(Cursor c) {
        // Column 0 must be visit_id and column 1 attachment_id, the order both selects in the
        // table helper use.
        long visitId = c.getLong(0);
        long attachmentId = c.getLong(1);
        return createFromValues(visitId, attachmentId);
    }

    @Override
    public final long getId() {
        //This table is not used as a conduit to edit existing values
        return 0;
    }
}
