/*
 * StreamException with a message and a wasClean flag that is fixed at construction and read
 * through wasClean().
 */
package com.fenrolio.android.sync;

public class SyncAbortException extends StreamException {
    private boolean wasClean;

    public SyncAbortException(String string, boolean wasClean) {
        super(string);
        this.wasClean = wasClean;
    }

    public boolean wasClean() { return this.wasClean; }
}
