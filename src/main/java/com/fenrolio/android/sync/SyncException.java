/*
 * Checked exception with three constructors: cause only, message only, or message and cause, each
 * passed straight to Exception.
 */
package com.fenrolio.android.sync;

public class SyncException extends Exception {

	private static final long serialVersionUID = 1L;

    public SyncException(Exception cause) {
        super(cause);
    }

	public SyncException(String description) {
	    super(description);
	}

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
