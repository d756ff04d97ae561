/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.fenrolio.android.sync;

public final class BadUsernamePasswordException extends Exception {
  private static final long serialVersionUID = 1L;
}
