/*
 * Encrypts strings to bytes and decrypts them back with AES in CBC mode with PKCS5 padding,
 * through one shared instance. get creates that instance on first call. The constructor loads a
 * 16-byte key from a private app file, or generates a 128-bit key and writes it there, so later
 * runs reuse the same key. The encryption and decryption ciphers are each built once per instance
 * on first use and then reused, with every use guarded by that cipher's own mutex. Blank or empty
 * input skips the cipher and yields null.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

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

import org.apache.commons.lang.StringUtils;

public final class Encryption
{
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "Encryption");
	/**
	 * Its bytes are the IV for both ciphers, so it must encode to exactly 16 bytes, the AES block
	 * size; data encrypted with one IV only decrypts with the same one.
	 */
	private static final String TOKEN = "foobarbazquxblah";
    private static final String ALGORITHM = "AES";
    /**
     * Name of the private app file holding the raw key bytes. If it is renamed or removed, a new
     * key is generated and earlier data can no longer be decrypted.
     */
    private static final String STORAGE_FILE_NAME = "fenroLio";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static Encryption singleton = null;
    private static String key_alias = "pMDKey";
    private static String API_PUBLIC_KEY_ENDPOINT = "/utility/keyUpload";

    /**
     * Separate locks let an encryption and a decryption run at the same time while each cipher is
     * used by one thread at a time.
     */
    private final Object encryptionMutex = new Object();
    private final Object decryptionMutex = new Object();

    private Key key = null;

    /**
     * Built on first use and reused; doFinal returns a cipher to its initialized state, so each
     * call starts again with the same key and IV.
     */
    private Cipher encryptionCipher = null;
    private Cipher decryptionCipher = null;

	/**
	 * Initializes by generating (or accessing existing) key.
	 */
	private Encryption(Context context) throws IOException
	{
		BufferedInputStream keyReader = null;
        BufferedOutputStream keyWriter = null;

		try
		{
			// 16 bytes is a 128-bit key, the size generated below.
			keyReader = new BufferedInputStream(context.openFileInput(STORAGE_FILE_NAME), 16);
			byte[] keyBytes = new byte[16];

			// read returns -1 only for an empty file; the IOException leaves the constructor, and
			// get rethrows it as EncryptionException.
			if(keyReader.read(keyBytes, 0, keyBytes.length) == -1)
			{
				throw ( new IOException("Unable to read file.") );
			}

			key = new SecretKeySpec(keyBytes, ALGORITHM);
		}
		catch(FileNotFoundException fnfe)
		{
			// /////////////////////////////////////
			// No file yet, so no existing key.
			// /////////////////////////////////////
		}
		finally
		{
			if(keyReader != null)
			{
				keyReader.close();
			}
		}

		if(key == null)
		{
			try
			{
				KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
				keyGen.init(128);
				key = keyGen.generateKey();
			}
			catch(NoSuchAlgorithmException e)
			{
				PMDUtils.logError(e, "Algorithm " + ALGORITHM + " is unknown, so cannot initialize encryption key.");
			}

			try
            {
                // MODE_PRIVATE overwrites any existing file and keeps it readable only by this
                // app.
                keyWriter = new BufferedOutputStream(context.openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE), 16);

                byte[] keyByteArray = key.getEncoded();

                keyWriter.write(keyByteArray, 0, keyByteArray.length);
			}
			finally
			{
                if(keyWriter != null)
                {
                    keyWriter.close();
                }
			}
		}
	}

	/**
	 * Creates encryption instance with the given (already-generated) key. This should only be
	 * used internally by {@code clone()}.
	 */
	private Encryption(Key key)
	{
		this.key = key;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance. If creation fails,
	 * singleton stays null and the next call tries again.
	 */
	public static final synchronized Encryption get(Context context) throws EncryptionException
	{

		if(singleton == null)
		{
			try
			{
				singleton = new Encryption(context);
			}
			catch(IOException ioe)
			{
				PMDUtils.logError(ioe, "Error trying to initialize Encryption.");
				throw ( new EncryptionException("Failed to initialize Encryption.", ioe) );
			}
		}

		return ( singleton );
	}

    private final Cipher getEncryptionCipher() throws CipherException
    {
        if (this.encryptionCipher == null)
        {
            this.encryptionCipher = createEncryptionCipher();
        }

        return (this.encryptionCipher);
    }

    private final Cipher getDecryptionCipher() throws CipherException
    {
        if (this.decryptionCipher == null)
        {
            this.decryptionCipher = createDecryptionCipher();
        }

        return (this.decryptionCipher);
    }

	/**
	 * Builds a copy of the current encryption. The key is identical to the
	 * original Encryption object's key, but the copy creates its own ciphers.
	 */
	@Override
	protected Encryption clone() throws CloneNotSupportedException
	{
		// The copy starts with null cipher fields and fresh mutexes, so it builds and locks its
		// own ciphers while sharing this key.
		Encryption copy = new Encryption(this.key);

		return ( copy );
	}
	
    /**
     * Encrypts a string.
     * @return the encrypted bytes, or null if the value is blank.
     */
    public final byte[] encrypt(String value) throws EncryptionException
    {
        byte[] encrypted = null;

        if (!StringUtils.isBlank(value))
        {
            try
            {
                synchronized(this.encryptionMutex)
                {
                    encrypted = this.getEncryptionCipher().doFinal(value.getBytes("UTF8"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                throw ( new EncryptionException("Could not encrypt a string!", e) );
            }
        }

        return ( encrypted );
    }

    /**
     * Decrypts an encrypted string.
     * @return the decrypted string, or null if the input is null or empty.
     */
    public final String decrypt(byte[] encrypted) throws EncryptionException
    {
        String value = null;

        if ( (encrypted != null) && (encrypted.length != 0))
        {
            try
            {
                synchronized(this.decryptionMutex)
                {
                    byte[] bytes = getDecryptionCipher().doFinal(encrypted);

                    // Android's default charset is UTF-8, matching the encoding used by encrypt.
                    value = new String(bytes);
                }
            }
            catch (Exception e)
            {
                logger.error("error decrypting", e);

                throw ( new EncryptionException("Could not decrypt a string!", e) );
            }
        }

        return ( value );
    }

    /**
     * Like decrypt, but returns the plaintext bytes without turning them into a string; null or
     * empty input gives null.
     */
    public byte[] decryptRaw(byte[] encrypted) throws EncryptionException
    {
        byte[] decrypted = null;

        if ( (encrypted != null) && (encrypted.length != 0) )
        {
            try
            {
                synchronized(this.decryptionMutex)
                {
                    decrypted = this.getDecryptionCipher().doFinal(encrypted);
                }
            }
            catch (Exception e)
            {
                logger.error("error decrypting", e);

                throw ( new EncryptionException("Could not decrypt", e) );
            }
        }

        return ( decrypted );
    }

	private final Cipher createDecryptionCipher() throws CipherException
	{
		Cipher cipher = null;

		try
		{
			// The IV is wrapped in AlgorithmParameters because the init overload used below takes
			// parameters rather than a spec.
			AlgorithmParameters ivSpec = AlgorithmParameters.getInstance(ALGORITHM);
			ivSpec.init(new IvParameterSpec(TOKEN.getBytes()));
			cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		}
		catch(Exception e)
		{
			logger.error("error decrypting", e);

			throw ( new CipherException("Could not initialize decryption cipher!", e) );
		}

		return ( cipher );
	}

	
	private final Cipher createEncryptionCipher() throws CipherException
	{
		Cipher cipher = null;

		try
		{
			AlgorithmParameters ivSpec = AlgorithmParameters.getInstance(ALGORITHM);
			ivSpec.init(new IvParameterSpec(TOKEN.getBytes()));
			cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		}
		catch(Exception e)
		{
			e.printStackTrace();

			throw ( new CipherException("Could not initialize encryption cipher!", e) );
		}

		return ( cipher );
	}
}
