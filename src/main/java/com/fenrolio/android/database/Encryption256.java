/*
 * Holds a 256-bit AES key for the process and builds CBC/PKCS5 ciphers from it for callers to use
 * themselves. get creates the single instance on first call. The constructor reads a 32-byte key
 * from its own private app file, or generates one and stores it there, so the key persists across
 * runs and is independent of Encryption's. Each cipher getter builds a new Cipher, so callers own
 * the instance they get and share no cipher state with other callers.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Encryption256
{
    /**
     * Same IV source for the encryption and decryption ciphers below, so a pair of ciphers from
     * this class can read each other's output.
     */
    private static final String TOKEN = "foobarbazquxblah";
    private static final String ALGORITHM = "AES";
    /**
     * A file separate from Encryption's keeps this 256-bit key from replacing the 128-bit one
     * stored there.
     */
    private static final String STORAGE_FILE_NAME = "fenroLio2";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static Encryption256 singleton;

    private Key key;

    /**
     * On failure singleton stays null, so a later call retries key loading.
     */
    public static final synchronized Encryption256 get(Context context) throws EncryptionException
    {

        if (singleton == null)
        {
            try
            {
                singleton = new Encryption256(context);
            }
            catch (IOException ioe)
            {
                PMDUtils.logError(ioe, "Error trying to initialize Encryption.");
                throw (new EncryptionException("Failed to initialize Encryption.", ioe));
            }
        }

        return (singleton);
    }

    /**
     * Initializes by generating (or accessing existing) key.
     */
    private Encryption256(Context context) throws IOException
    {
        BufferedInputStream keyReader = null;
        BufferedOutputStream keyWriter = null;

        this.key = null;

        try
        {
            // 32 bytes is a 256-bit key, the size generated below.
            keyReader = new BufferedInputStream(context.openFileInput(STORAGE_FILE_NAME), 32);
            byte[] keyBytes = new byte[32];

            // An empty file gives -1 here, and the IOException reaches get, which rethrows it as
            // EncryptionException.
            if (keyReader.read(keyBytes, 0, keyBytes.length) == -1)
            {
                throw (new IOException("Unable to read file."));
            }

            this.key = new SecretKeySpec(keyBytes, ALGORITHM);
        }
        catch (FileNotFoundException fnfe)
        {
            // /////////////////////////////////////
            // No file yet, so no existing key.
            // /////////////////////////////////////
        }
        finally
        {
            if (keyReader != null)
            {
                keyReader.close();
            }
        }

        // Reached only when no key file existed; the new key is written so later runs read it
        // instead.
        if (this.key == null)
        {
            try
            {
                KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
                keyGen.init(256);
                this.key = keyGen.generateKey();
            }
            catch (NoSuchAlgorithmException e)
            {
                PMDUtils.logError(e, "Algorithm " + ALGORITHM + " is unknown, so cannot initialize encryption key.");
            }

            try {
                keyWriter = new BufferedOutputStream(context.openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE), 32);

                byte[] keyByteArray = this.key.getEncoded();

                keyWriter.write(keyByteArray, 0, keyByteArray.length);
            } finally {
                if (keyWriter != null) {
                    keyWriter.close();
                }
            }
        }
    }

    /**
     * No caching: each call builds a new cipher, so concurrent callers never share one.
     */
    public final Cipher getEncryptionCipher() throws CipherException {
        return this.createEncryptionCipher();
    }

    public final Cipher getDecryptionCipher() throws CipherException {
        return this.createDecryptionCipher();
    }

    /**
     * Uses the same key and IV as createEncryptionCipher, which is what lets it undo that cipher's
     * output.
     */
    private final Cipher createDecryptionCipher() throws CipherException
    {
        Cipher cipher = null;

        try
        {
            AlgorithmParameters algorithmParameterSpec = AlgorithmParameters.getInstance(ALGORITHM);
            algorithmParameterSpec.init(new IvParameterSpec(TOKEN.getBytes()));
            cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, this.key, algorithmParameterSpec);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            throw ( new CipherException("Could not initialize decryption cipher!", e) );
        }

        return ( cipher );
    }


    private final Cipher createEncryptionCipher() throws CipherException
    {
        Cipher cipher = null;

        try
        {
            AlgorithmParameters algorithmParameterSpec = AlgorithmParameters.getInstance(ALGORITHM);
            algorithmParameterSpec.init(new IvParameterSpec(TOKEN.getBytes()));
            cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, this.key, algorithmParameterSpec);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            throw ( new CipherException("Could not initialize encryption cipher!", e) );
        }

        return ( cipher );
    }
}
