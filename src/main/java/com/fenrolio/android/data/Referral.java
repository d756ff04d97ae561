/*
 * Represents a referral target with an id, a name and a messaging flag. It is read from a server
 * stream or a database row and written through bound statements. A shared placeholder stands for
 * the "other" choice.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public final class Referral extends DatabaseInsertable implements Serializable, Comparable<Referral>
{
	private static final long serialVersionUID = 1L;

	public static final long ID_OTHER = 1;
	/**
	 * Built with a null name and not messageable, so its toString returns null and it sorts first
	 * in compareTo.
	 */
	public static final Referral OTHER_PLACEHOLDER = new Referral(ID_OTHER);

	private final long id;
	private final String name;
	private final boolean isMessageable;

	public Referral(long id)
	{
		this(id, null, false);
	}

	private Referral(long id, String name, boolean isMessageable)
	{
		this.id = id;
		this.name = name;
		this.isMessageable = isMessageable;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement stmt)
	{
		stmt.bindLong(1, id);
		// A null name is stored as an empty string, so a reloaded placeholder has the name ""
		// rather than null.
		stmt.bindString(2, name == null ? "" : name);
		stmt.bindLong(3, isMessageable? 1 : 0);
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement stmt)
	{
		stmt.bindLong(1, id);
	}

	public static final Referral createFromData(DataInputStream in) throws IOException
	{
		// The id is read as a 4-byte int and widened to long.
		final long id = in.readInt();
		final String name = in.readUTF();
		final boolean isMessageable = in.readBoolean();

		return new Referral(id, name, isMessageable);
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

	public final boolean isMessageable()
	{
		return isMessageable;
	}

	public static final Referral createFromCursor(Cursor c)
	{
		final long id = c.getLong(0);
		final String name = c.getString(1);
		// Only a stored 1 counts as messageable.
		final boolean isMessageable = c.getInt(2) == 1;

		return new Referral(id, name, isMessageable);
	}

	@Override
	public final String toString()
	{
		return getName();
	}

	@Override
	public final int compareTo(Referral that)
	{
		if (that == null) return 1;

		final String thisName = this.toString();
		final String thatName = that.toString();
		// Null names equal each other and sort before any non-null name; all other names compare
		// ignoring case.
		if (thisName == null) return thatName == null ? 0 : -1;
		if (thatName == null) return 1;

		return thisName.compareToIgnoreCase(thatName);
	}
}
