/*
 * A checked exception that carries only a detail message, so callers must catch or declare it.
 */
package com.fenrolio.android.database;

public final class NoUniquesAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoUniquesAvailableException(String detailMessage) {
		super(detailMessage);
	}
}
