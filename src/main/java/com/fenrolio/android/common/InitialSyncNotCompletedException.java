/*
 * A checked exception with no message, cause or fields of its own.
 */
package com.fenrolio.android.common;

public final class InitialSyncNotCompletedException extends Exception {
    private static final long serialVersionUID = 1L;
}
