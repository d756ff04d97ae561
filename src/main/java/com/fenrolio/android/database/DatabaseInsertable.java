package com.fenrolio.android.database;

import android.database.sqlite.SQLiteStatement;

/**
 * Represents objects that we want to be able to insert or delete from the database.
 */
public abstract class DatabaseInsertable
{
	private String toStringTrimmed;
	
	// this returns the text that we will do the in-code selecting upon
	public String stringToSearch()
	{
		return toString();
	}

	// binds this record's values to the given delete statement
	public abstract void prepareDeleteQuery(SQLiteStatement s);

	// binds this record's values to the given insert statement
	public abstract void prepareInsertQuery(SQLiteStatement s);
	
	/**
	 * Computed once and cached, so later changes to toString are not seen. A null toString gives
	 * an empty string.
	 */
	public final String toStringTrimmed()
	{
		if(toStringTrimmed == null)
			toStringTrimmed = toString() != null ? toString().trim() : "";
		
		return toStringTrimmed;
	}
	
	public abstract long getId();
}
