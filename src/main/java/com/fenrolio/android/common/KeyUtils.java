/*
 * Manages one RSA key pair kept in the Android Keystore under a fixed alias. createKeys generates
 * the pair there (2048-bit, public exponent F4) and returns the public key in Base64 for upload.
 * decrypt later loads the private key under the same alias and RSA-decrypts Base64 input.
 * decryptWithAesKey separately decrypts Base64 text with a caller-supplied AES key. decrypt
 * depends on createKeys having stored the entry first, since it only looks the pair up by alias.
 */
package com.fenrolio.android.common;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeyUtils {

    public static final String TAG = "KeyUtils";

    /**
     * createKeys and getPrivateKeyEntry must use the same alias, or decrypt cannot find the pair
     * that createKeys stored.
     */
    static final String NOTIFICATION_KEY_PAIR_ALIAS = "pMDNotificationRSAKeyPair";

    public static interface SecurityConstants {
        public final static String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        public final static String TYPE_RSA = "RSA";
        public static final String PADDING_TYPE = "PKCS1Padding";
        public static final String BLOCKING_MODE = "ECB";
    }

    public static String createKeys()
            throws NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        String alias = NOTIFICATION_KEY_PAIR_ALIAS;

        // With the AndroidKeyStore provider, the generated pair is stored in the keystore under
        // the alias. A second call replaces the earlier pair, so a public key uploaded before then
        // no longer matches the stored private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(SecurityConstants.TYPE_RSA, SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        // Keystore keys only allow the modes, paddings and purposes authorized here. This ECB mode
        // with PKCS1 padding must therefore match the transformation that getCipher builds, or
        // cipher.init in decrypt fails.
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                .setBlockModes(SecurityConstants.BLOCKING_MODE)
                .setEncryptionPaddings(SecurityConstants.PADDING_TYPE)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .build());

        KeyPair pair = generator.generateKeyPair();

        String publicKey = getPublicKeyString(pair.getPublic());

        Log.d(TAG, "Public Key is: " + publicKey);

        return publicKey;
    }

    public static byte[] decrypt(String input)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry();
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The input is Base64 text. For a 2048-bit key, the decoded bytes must form one RSA block
        // of at most 256 bytes, or doFinal throws.
        byte[] cipherBytes = cipher.doFinal(Base64.decode(input, Base64.NO_WRAP));

        return cipherBytes;
    }

    public static String decryptWithAesKey(byte[] aesKey, String encrypted)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String decrypted = null;

        // SecretKeySpec accepts a key of any length, but AES needs 16, 24 or 32 bytes. Any other
        // length makes cipher.init throw InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, 0, aesKey.length, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        byte[] data = Base64.decode(encrypted, android.util.Base64.NO_WRAP);
        byte[] decryptedBuffer = cipher.doFinal(data);
        // The decrypted bytes are turned into text with the platform default charset, which is
        // UTF-8 on Android.
        decrypted = new String(decryptedBuffer);

        return decrypted;
    }

    // Private Methods
    private static KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        KeyStore.PrivateKeyEntry result = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            // The Android keystore must be loaded, with a null parameter, before any entry can be
            // read from it.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(NOTIFICATION_KEY_PAIR_ALIAS, null);

            // The two lookup failures and any caught exception all end in a null return after a
            // log line, so callers get null rather than an exception.
            if (entry == null) {
                Log.w(TAG, "No key found under alias: " + NOTIFICATION_KEY_PAIR_ALIAS);
                Log.w(TAG, "Exiting signData()...");
                return null;
            }

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w(TAG, "Not an instance of a PrivateKeyEntry");
                Log.w(TAG, "Exiting signData()...");
                return null;
            }

            result = (KeyStore.PrivateKeyEntry) entry;

        } catch (Exception error) {
            Log.e(TAG, error.getMessage(), error);
        }

        return result;
    }

    private static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The format string joins the constants into "RSA/ECB/PKCS1Padding", the same mode and
        // padding allowed in createKeys.
        return Cipher.getInstance(
                String.format("%s/%s/%s",
                        SecurityConstants.TYPE_RSA,
                        SecurityConstants.BLOCKING_MODE,
                        SecurityConstants.PADDING_TYPE
                ));
    }

    private static String getPublicKeyString(PublicKey publicKey) {
        // getEncoded gives the X.509 form, 294 bytes for a 2048-bit RSA key, which becomes 392
        // Base64 characters. Base64.DEFAULT wraps these every 76 characters and adds a trailing
        // newline, so the returned string has several lines.
        return new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
    }
}
