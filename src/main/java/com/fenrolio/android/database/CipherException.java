/*
 * Checked exception that keeps both a message and the exception that caused it, passing them
 * straight to Exception.
 */
package com.fenrolio.android.database;

import java.io.Serializable;

/**
 * Thrown when encryption or decryption fails
 */
public final class CipherException extends Exception implements Serializable {

    private static final long serialVersionUID = 1;

    public CipherException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }

}
