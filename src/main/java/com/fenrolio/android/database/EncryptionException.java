package com.fenrolio.android.database;

import java.io.Serializable;

/**
 * An exception which can indicate failure in an encryption/decryption procedure.
 */
public final class EncryptionException extends Exception implements Serializable
{
    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Exception cause)
    {
        super(message, cause);
    }
}
