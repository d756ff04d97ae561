/*
 * Holds a user's login record: username, a password hash kept only in encrypted form, device id,
 * fcmId and app version. The first constructor encrypts the hash through Encryption,
 * getPasswordHash decrypts it on demand, and the insert and cursor methods move the five fields to
 * and from the database in one column order. Equality and hashing cover all five fields, comparing
 * the encrypted bytes by content.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PmdPasswordHash;
import com.fenrolio.android.util.TaggedLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.NotImplementedException;

public final class UserInfo
	extends DatabaseInsertable implements Serializable
{
	private static final long serialVersionUID =
		2L;

	private static final TaggedLogger logger =
		new TaggedLogger(
			Singletons.getLogger(),
			"UserInfo");

	public UserInfo(
		String username,
		PmdPasswordHash passwordHash,
		long deviceId,
		Context context)
		throws EncryptionException
	{
		// The hash's string form is what gets encrypted; fcmId and appVersion start empty, and an
		// encryption failure propagates as EncryptionException.
		this(
			username,
			Encryption.get(context).encrypt(passwordHash.toString()),
			deviceId,
			"",
			"");
	}

	public UserInfo(String username,
		byte[] pwdHash,
		long deviceId,
		String fcmId,
		String appVersion)
	{
		this.username = username;
		passwordHashEncrypted = pwdHash;
		this.deviceId = deviceId;
		this.fcmId = fcmId;
		this.appVersion = appVersion;
	}

	public final String getFcmId()
	{
		return fcmId;
	}

	public final void setFcmId(String id)
	{
		this.fcmId = id;
	}

	public final String getAppVersion()
	{
		return appVersion;
	}

	public final void setAppVersion(String version)
	{
		this.appVersion = version;
	}

	public final String getUsername()
	{
		return username;
	}

	public final PmdPasswordHash getPasswordHash(Context context)
		throws EncryptionException
	{
		String pwdHash =
			Encryption.get(context).decrypt(passwordHashEncrypted);
		return PmdPasswordHash.createFromExistingHash(pwdHash);
	}

	public final boolean isPasswordTheSame(
		PmdPasswordHash password,
		Context context)
		throws EncryptionException
	{
		PmdPasswordHash passHash =
			getPasswordHash(context);
		// Passwords match when the candidate's string form equals the string form of the decrypted
		// stored hash.
		return password.toString().equals(passHash.toString());
	}

	public final long getDeviceId()
	{
		return deviceId;
	}

	@Override
	public final long getId()
	{
		return 0;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement query)
	{
		// Android's bindString and bindBlob reject null, so null fields are stored as empty
		// strings or an empty array.
		query.bindString(
			1,
			username == null
				? ""
				: username);
		query.bindBlob(
			2,
			passwordHashEncrypted == null
				? new byte[0]
				: passwordHashEncrypted);
		query.bindLong(
			3,
			deviceId);
		query.bindString(
			4,
			fcmId == null
				? ""
				: fcmId);
		query.bindString(
			5,
			appVersion == null
				? ""
				: appVersion);
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement query)
	{
		throw new NotImplementedException(
			"prepareDeleteQuery is not implemented for UserInfo because it is not synchronized.");
	}

	public static final UserInfo createFromCursor(Cursor cursor)
	{
		// Columns 0 to 4 follow the same order as insert parameters 1 to 5.
		String username = cursor.getString(0);
		byte[] pwdHash = cursor.getBlob(1);
		long deviceId =
			cursor.getLong(2);
		String fcmId = cursor.getString(3);
		String appVersion = cursor.getString(4);
		return new UserInfo(
			username,
			pwdHash,
			deviceId,
			fcmId,
			appVersion);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null
			|| getClass() != o.getClass())
		{
			return false;
		}
		UserInfo userInfo = (UserInfo) o;
		// Arrays.equals compares the encrypted bytes by content, since array equals would match
		// only the same array object.
		return deviceId == userInfo.deviceId
			&& Objects.equals(
				username,
				userInfo.username)
			&& Arrays.equals(
				passwordHashEncrypted,
				userInfo.passwordHashEncrypted)
			&& Objects.equals(
				fcmId,
				userInfo.fcmId)
			&& Objects.equals(
				appVersion,
				userInfo.appVersion);
	}

	@Override
	public int hashCode()
	{
		int result =
			Objects.hash(
				username,
				deviceId,
				fcmId,
				appVersion);
		// Mixes in the array's content hash so objects equal under equals also hash equally.
		result =
			31 * result + Arrays.hashCode(passwordHashEncrypted);
		return result;
	}

	private final String username;
	private final byte[] passwordHashEncrypted;
	private final long deviceId;
	/**
	 * fcmId and appVersion stay mutable yet feed equals and hashCode, so changing them on an
	 * object held in a hash-based collection leaves it filed under its old hash.
	 */
	private String fcmId;
	private String appVersion;
}
