/*
 * Represents a contact with name, credentials, role, flags and community details. It is loaded
 * either from a server stream with embedded JSON or from a database row, and it is saved through
 * bound insert and delete statements. ContactMeta links the two paths: createFromData takes the
 * contact type and community fields from it, and prepareInsertQuery stores it as JSON that
 * createFromCursor parses back. Names are split on the comma to build initials. Profiles sort
 * case-insensitively by name, and two Guava helpers filter profiles by role and map them to ids.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.sync.ContactMeta;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public final class Profile extends DatabaseInsertable implements Serializable, Comparable<Profile>
{
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private final String credentials;
	private final String timeZone;
	private final int roleId;
	private final boolean isDisabled;
	private final boolean isMessageable;
	private final boolean isPendingInvite;
	/**
	 * Stored and bound as its ordinal; the constructor converts the raw int through
	 * ContactType.fromOrdinal.
	 */
	private final ContactType contactType;
	private final long communityId;
	private final String communityName;
	private final ContactMeta contactMeta;

	public Profile(long id, String name, String credentials, String timeZone, int roleId, boolean isDisabled, boolean isMessageable, boolean isPendingInvite, int contactType, long communityId, String communityName, ContactMeta contactMeta)
	{
		this.id = id;
		this.name = name;
		this.credentials = credentials;
		this.timeZone = timeZone;
		this.roleId = roleId;
		this.isDisabled = isDisabled;
		this.isMessageable = isMessageable;
		this.isPendingInvite = isPendingInvite;
		this.contactType = ContactType.fromOrdinal(contactType);
		this.communityId = communityId;
		this.communityName = communityName;
		this.contactMeta = contactMeta;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement stmt)
	{
		// Binds all twelve columns, including the id. A null communityName is passed through
		// PMDUtils.notNull before binding.
		stmt.bindLong(1, id);
		stmt.bindString(2, name);
		stmt.bindString(3, credentials);
		stmt.bindString(4, timeZone);
		stmt.bindLong(5, roleId);
		stmt.bindLong(6, isDisabled? 1 : 0);
		stmt.bindLong(7, isMessageable? 1 : 0);
		stmt.bindLong(8, isPendingInvite? 1 : 0);
		stmt.bindLong(9, contactType.getOrdinal());
		stmt.bindLong(10, communityId);
		stmt.bindString(11, PMDUtils.notNull(communityName));

		// A null ContactMeta is stored as an empty string, and createFromCursor turns that into a
		// fresh empty ContactMeta rather than null.
		String contactMetaJson = "";
		if (contactMeta != null)
		{
			contactMetaJson = PMDUtils.getJSONParser().toJson(contactMeta);
		}

		stmt.bindString(12, contactMetaJson);
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement stmt)
	{
		// The delete statement is bound on the id alone.
		stmt.bindLong(1, id);
	}

	public static final Profile createFromData(DataInputStream in) throws IOException
	{
		// The id arrives as a 4-byte int widened to long. isDisabled is an int flag that is true
		// when positive, while the next two are single-byte booleans, so the reads must stay in
		// this order.
		final long id = in.readInt();
		final String name = in.readUTF();
		final String credentials = in.readUTF();
		final String timeZone = in.readUTF();
		final int roleId = in.readInt();
		final boolean isDisabled = in.readInt() > 0;
		final boolean isMessageable = in.readBoolean();
		final boolean isPendingInvite = in.readBoolean();

		// The contact type and community fields come only from this JSON. It must therefore decode
		// to a ContactMeta with a non-null communityMeta, or the constructor call below throws
		// NullPointerException.
		String json = PMDUtils.readServerBytes(in);
		ContactMeta contactMeta = PMDUtils.getJSONParser().fromJson(json, ContactMeta.class);

		return new Profile(id, name, credentials, timeZone, roleId, isDisabled, isMessageable, isPendingInvite, contactMeta.contactType, contactMeta.communityMeta.communityId, contactMeta.communityMeta.communityName, contactMeta);
	}

	public final boolean isDisabled()
	{
		return isDisabled;
	}

	public final int getRoleId()
	{
		return roleId;
	}

	@Override
	public final long getId()
	{
		return id;
	}

	public final String getName()
	{
		return name;
	}

	public final String getTimeZoneString()
	{
		return timeZone;
	}

	private final String getLastName()
	{
		// StringUtils.split drops empty tokens and returns null for a null name, so "Smith, John"
		// gives "Smith" and a null name gives "".
		String[] names = StringUtils.split(getName(), ",");
		if (names != null && names.length >= 1)
		{
			return StringUtils.trim(names[0]);
		}

		return "";
	}

	private final String getFirstName()
	{
		// Takes the second comma-separated token, trimmed; "Smith" alone has only one token and
		// yields "".
		String[] names = StringUtils.split(getName(), ",");
		if (names != null && names.length >= 2)
		{
			return StringUtils.trim(names[1]);
		}

		return "";
	}

	public final String getInitials()
	{
		ContactMeta contactMeta = getContactMeta();
		// Non-blank custom initials win. Otherwise the result is one letter of the first name plus
		// two of the last, so "Smith, John" gives "JSm" and "Smith" gives "Sm".
		if (contactMeta != null && StringUtils.isNotBlank(contactMeta.customInitials))
		{
			return contactMeta.customInitials;
		}

		return StringUtils.left(getFirstName(), 1) + StringUtils.left(getLastName(), 2);
	}

	public static final Profile createFromCursor(Cursor c)
	{
		final long id = c.getLong(0);
		final String name = c.getString(1);
		final String credentials = c.getString(2);
		final String timeZone = c.getString(3);
		final int roleId = c.getInt(4);
		// Row flags count as true only when exactly 1, unlike the stream's isDisabled, which
		// accepts any positive value.
		final boolean isDisabled = c.getInt(5) == 1;
		final boolean isMessageable = c.getInt(6) == 1;
		final boolean isPendingInvite = (c.getInt(7) == 1);
		final int contactTypeOrdinal = c.getInt(8);
		final long communityId = c.getLong(9);
		final String communityName = c.getString(10);

		ContactMeta contactMeta;
		String contactMetaJson = c.getString(11);
		if (!StringUtils.isBlank(contactMetaJson))
		{
			contactMeta = PMDUtils.getJSONParser().fromJson(contactMetaJson, ContactMeta.class);
		}
		else
		{
			contactMeta = new ContactMeta();
		}

		return new Profile(id, name, credentials, timeZone, roleId, isDisabled, isMessageable, isPendingInvite, contactTypeOrdinal, communityId, communityName, contactMeta);
	}

	@Override
	public final String toString()
	{
		return getName();
	}

	public final String getCredentials()
	{
		return credentials;
	}

	public final boolean isMidLevel()
	{
		// Both conditions must hold: the credentials NP or PA, in any letter case, count only when
		// the role id is 1.
		return (getRoleId() == 1) && (StringUtils.equalsIgnoreCase("NP", credentials) || StringUtils.equalsIgnoreCase("PA", credentials));
	}

	public final boolean isMessageable()
	{
		return isMessageable;
	}

	public final boolean isPendingInvite()
	{
		return isPendingInvite;
	}

	public ContactType getContactType()
	{
		return contactType;
	}


	public long getCommunityId()
	{
		return communityId;
	}

	public String getCommunityName()
	{
		return communityName;
	}

	public ContactMeta getContactMeta()
	{
		return contactMeta;
	}

	@Override
	public final int compareTo(Profile that)
	{
		// A null argument sorts before this profile.
		if (that == null)
		{
			return 1;
		}

		// Profiles are ordered by getName through toString, ignoring case.
		return this.toString().compareToIgnoreCase(that.toString());
	}

	public static Predicate<Profile> getRoleFilterPredicate(final int roleId)
	{
		// Guava predicate that matches profiles whose role id equals the captured roleId.
		return new Predicate<Profile>()
		{
			@Override
			public boolean apply(Profile profile)
			{
				return profile.getRoleId() == roleId;
			}
		};
	}

	public static Function<Profile, Long> getFunctionToGetId()
	{
		// Boxes each id as a Long so profiles can be mapped to ids with Guava transforms.
		return new Function<Profile, Long>()
		{
			@Override
			public Long apply(Profile profile)
			{
				return profile.getId();
			}
		};
	}
}
