/*
 * Checked exception built from either a message or a wrapped exception as its cause;
 * SyncAbortException extends it.
 */
package com.fenrolio.android.sync;

public class StreamException extends Exception {

	private static final long serialVersionUID = 1L;

    public StreamException(String string) {
        super(string);
    }

    public StreamException(Exception e) {
        super(e);
    }

}
