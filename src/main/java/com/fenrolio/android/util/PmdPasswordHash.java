/*
 * Turns a password and a per-user timestamp into an uppercase hex HMAC-SHA1 string, or, through
 * createFromExistingHash, wraps an already computed string without hashing. The timestamp goes
 * into both the HMAC key and the hashed message, so the same password gives different strings for
 * different timestamps. toString exposes the hex string for storage or comparison.
 */
package com.fenrolio.android.util;

import com.fenrolio.android.singletons.Singletons;

import java.io.Serializable;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public final class PmdPasswordHash implements Serializable
{
	private static final String HEXES = "0123456789ABCDEF";

	private static final long serialVersionUID = 1l;

	private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), PmdPasswordHash.class.getSimpleName());

	private final String hashedString;

	public PmdPasswordHash(final String password, final long userTimestamp) throws GeneralSecurityException
	{
		super();
		// Blank input, including null, throws NullPointerException before any hashing is done.
		if (StringUtils.isBlank(password))
		{
			throw new NullPointerException("Can't create a hash for a blank password.");
		}
		final StringBuilder sBuilder = new StringBuilder(password);
		sBuilder.insert(0, "PEPPER_PREFIX_PLACEHOLDER");
		final String key = sBuilder.append("PEPPER_MIDDLE_PLACEHOLDER").append(userTimestamp).append(
				"PEPPER_SUFFIX_PLACEHOLDER")
				.toString();
		// String.getBytes() here and on the message uses the platform default charset, so that
		// charset determines which bytes are hashed.
		final SecretKey secretKey = new SecretKeySpec(("HMAC_KEY_PREFIX_PLACEHOLDER" + userTimestamp + "HMAC_KEY_SUFFIX_PLACEHOLDER").getBytes(),
				"HmacSHA1");
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(secretKey);
		final byte[] digest = mac.doFinal(key.getBytes());
		hashedString = getHex(digest);
	}

	private PmdPasswordHash(final String hashedString)
	{
		this.hashedString = hashedString;
	}

	@Override
	public final String toString()
	{
		return (this.hashedString);
	}

	public static final PmdPasswordHash createFromExistingHash(final String hashedString)
	{
		return (new PmdPasswordHash(hashedString));
	}

	/**
	 * Each byte becomes two chars, high nibble first, so 0x3C becomes "3C"; a 20-byte HMAC-SHA1
	 * digest gives 40 chars. Returns null for a null array.
	 */
	private static String getHex(final byte[] raw)
	{
		if (raw == null)
		{
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
}
