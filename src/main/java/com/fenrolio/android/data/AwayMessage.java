/*
 * Holds a messaging id, away text and patient disclaimer. These are read from a server data
 * stream, a cursor or plain values, and written to the database through the insert binder. All
 * three fields are final and set once by the private constructor. toString joins them with spaces,
 * and compareTo orders by that joined text ignoring case, so the messaging id decides most
 * comparisons.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

public final class AwayMessage extends DatabaseInsertable implements Serializable, Comparable<AwayMessage>
{
    // Fields

    private final String messagingId;
    private final String awayMessage;
    private final String patientDisclaimer;


    // Constructors

    private AwayMessage(final String aMessagingId, final String anAwayMessage, final String aPatientDisclaimer)
    {
        messagingId        = aMessagingId;
        awayMessage        = anAwayMessage;
        patientDisclaimer = aPatientDisclaimer;
    }


    // Methods

    @Override
    public final void prepareInsertQuery(final SQLiteStatement sl)
    {
        // Null fields are stored as empty strings, so a record read back through createFromCursor
        // holds "" rather than null.
        sl.bindString(1, (messagingId != null) ? messagingId : "");
        sl.bindString(2, (awayMessage != null) ? awayMessage : "");
        sl.bindString(3, (patientDisclaimer != null) ? patientDisclaimer : "");
    }

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement sl)
    {
        // Deletion is keyed by messagingId alone, with the same empty-string fallback.
        sl.bindString(1, (messagingId != null) ? messagingId : "");
    }

    /**
     * Reads fields in stream order: a modified-UTF id, then the away text and the disclaimer
     * through PMDUtils.readServerBytes. Changing this order would misread every field that
     * follows.
     */
    public static final AwayMessage createFromData(final DataInputStream dis) throws IOException
    {
        final AwayMessage aMessage = new AwayMessage(dis.readUTF(), // messagingId
                PMDUtils.readServerBytes(dis), // awayMessage
                PMDUtils.readServerBytes(dis)); // patientDisclaimer

        return aMessage;
    }

    /**
     * Creates an easy comparable {@link AwayMessage}, use for compare only, not for sync or any
     * other non-local stuff.
     * @param awayMessagingId messagingId
     * @param anAwayMessage
     * @param disclaimer
     * @return a "hack" away message
     */
    public static final AwayMessage createFromValues(final String awayMessagingId,
                                                     final String anAwayMessage,
                                                     final String disclaimer) {
        final AwayMessage aMessage = new AwayMessage(awayMessagingId,
                anAwayMessage,
                disclaimer);
        return aMessage;
    }
    @Override
    public final long getId()
    {
        throw new NotImplementedException();
    }

    public final String getMessagingId()
    {
        return messagingId;
    }

    public final String getAwayMessage()
    {
        return awayMessage;
    }

    public String getPatientDisclaimer() {
        return patientDisclaimer;
    }

    /**
     * Cursor columns 0 to 2 follow the same order the insert binds.
     */
    public static final AwayMessage createFromCursor(Cursor c)
    {
        final AwayMessage aMessage = new AwayMessage(c.getString(0), // messagingId
                c.getString(1), // awayMessage
                c.getString(2)); // disclaimer
        return aMessage;
    }

    @Override
    public final String toString()
    {
        // A null field appears as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(getMessagingId());
        sb.append(" ");
        sb.append(getAwayMessage());
        sb.append(" ");
        sb.append(getPatientDisclaimer());
        return sb.toString();
    }

    @Override
    public final int compareTo(final AwayMessage another)
    {
        // A null argument sorts before this message, since 1 means this one is greater.
        if (another == null)
        {
            return 1;
        }

        // Example: ids a1 and A1 with equal texts compare as 0 because case is ignored.
        return toString().compareToIgnoreCase(another.toString());
    }

}
