package com.fenrolio.android.sync;

/**
 * Checked exception that carries only a message, with no cause attached.
 */
public class SyncResetException extends Exception
{
    /**
     * Constructs a new exception with the given detail message.
     */
    public SyncResetException(String message)
    {
        super(message);
    }
}
