package com.fenrolio.android.sync;

/**
 * Checked failure to reach the server or read its response, built from a message or a cause.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Exception cause) {
		super(cause);
	}
}
