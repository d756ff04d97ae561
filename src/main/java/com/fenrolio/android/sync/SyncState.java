/*
 * Keeps a process-wide list of the data types whose server changes have been applied, in a
 * singleton created on first use. appliedServerChanges adds each type once.
 * writeServerChangesProcessed writes the list as consecutive 4-byte big-endian ints in insertion
 * order. sentAllAppliedChangesToServer empties the list.
 */
package com.fenrolio.android.sync;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SyncState.
 *
 * This class keeps track of the state of what data has been processed into databases.
 */

public final class SyncState
{
    protected static SyncState state = null;

    private final List<Integer> serverChangesAppliedToDatabases = new ArrayList<>();

    private SyncState()
    {
    }

    public final static SyncState getState()
    {

        if (SyncState.state == null)
        {
            SyncState.state = new SyncState();
        }
        return SyncState.state;
    }

    public final static void appliedServerChanges(int dataType)
    {
        // The contains check keeps duplicates out: applying 4, then 2, then 4 leaves the list as
        // [4, 2].
        if (!getState().serverChangesAppliedToDatabases.contains(dataType))
        {
            getState().serverChangesAppliedToDatabases.add(dataType);
        }
    }

    public static boolean isAnyServerChangesProcessed()
    {
        return !getState().serverChangesAppliedToDatabases.isEmpty();
    }

    public static byte[] writeServerChangesProcessed() throws IOException
    {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream byteWriter = new DataOutputStream(byteOutputStream);

        int size = getState().serverChangesAppliedToDatabases.size();
        for (int i = 0; i < size; i++)
        {
            // DataOutputStream writes each value as 4 big-endian bytes, so [4, 2] gives 8 bytes
            // and an empty list gives an empty array.
            byteWriter.writeInt(getState().serverChangesAppliedToDatabases.get(i));
        }
        return byteOutputStream.toByteArray();
    }

    public final static void sentAllAppliedChangesToServer()
    {
        // After this, isAnyServerChangesProcessed returns false until appliedServerChanges is
        // called again.
        getState().serverChangesAppliedToDatabases.clear();
    }
}
