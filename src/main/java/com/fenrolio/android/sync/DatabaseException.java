package com.fenrolio.android.sync;

/**
 * Checked failure of local storage during sync (database, encryption of stored data), built from
 * a cause, with or without a message.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(Exception cause) {
		super(cause);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
