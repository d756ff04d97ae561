package com.fenrolio.android.common;

/**
 * Unchecked, so callers throw it without declaring it.
 */
public class UnexpectedlyNullException extends RuntimeException {
    public UnexpectedlyNullException(String message) {
        super(message);
    }
}
