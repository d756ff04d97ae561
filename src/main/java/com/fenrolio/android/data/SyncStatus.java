/*
 * A database row type whose id is -1 and whose insert and delete binding both throw
 * NotImplementedException, so it can't be written or removed through those statement paths.
 */
package com.fenrolio.android.data;

import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

public final class SyncStatus
	extends DatabaseInsertable
	implements Serializable
{
	private static final long serialVersionUID =
		1L;

	@Override
	public final long getId()
	{
		return -1;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement query)
	{
		throw new NotImplementedException(
			"prepareInsertQuery is not implemented for SyncStatus");
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement query)
	{
		throw new NotImplementedException(
			"prepareDeleteQuery is not implemented for SyncStatus because it is not synchronized.");
	}
}
