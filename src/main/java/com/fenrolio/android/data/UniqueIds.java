/*
 * Holds the next and last ids of a user's patient and visit id blocks, read from a server data
 * stream or a database cursor and written back with a five-parameter insert. Stream data is
 * range-checked before the object is built, and a bad range fails the read with an IOException.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

public final class UniqueIds
	extends DatabaseInsertable
	implements Serializable
{
	private static final long serialVersionUID =
		1L;

	/**
	 * Largest allowed difference between last and next in either range.
	 */
	private static final int UNIQUE_RANGE_MAX_BLOCK_SIZE =
		10000;

	private UniqueIds(
		long patNext,
		long patLast,
		long visNext,
		long visLast,
		long userId)
	{
		patientNextId = patNext;
		patientLastId = patLast;

		visitNextId = visNext;
		visitLastId = visLast;

		this.userId = userId;
	}

	public final long getUserId()
	{
		return userId;
	}

	public final long getNextPatientId()
	{
		return patientNextId;
	}

	public final long getNextVisitId()
	{
		return visitNextId;
	}

	public final long getLastPatientId()
	{
		return patientLastId;
	}

	public final long getLastVisitId()
	{
		return visitLastId;
	}

	@Override
	public final long getId()
	{
		return 0;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement query)
	{
		// Parameter order matches the columns createFromCursor reads back, offset by the skipped
		// id column.
		query.bindLong(1, patientNextId);
		query.bindLong(2, patientLastId);
		query.bindLong(3, visitNextId);
		query.bindLong(4, visitLastId);
		query.bindLong(5, userId);
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement query)
	{
		throw new NotImplementedException(
			"prepareDeleteQuery is not implemented for UniqueIds because it is an all-or-nothing database.");
	}

	public static final UniqueIds createFromData(
		DataInputStream stream,
		Context ctx)
		throws IOException
	{
		// Each value arrives as a four-byte int widened to long, so nothing outside the int range
		// can come through this stream.
		long patNext = stream.readInt();
		long patLast = stream.readInt();
		long visNext = stream.readInt();
		long visLast = stream.readInt();
		long userId = stream.readInt();

		// Only validate the ranges when the server sent positive values for all of them.
		if (patNext > 0 && patLast > 0
			&& visNext > 0 && visLast > 0)
		{
			// Reject bad values from the server.
			try
			{
				validateUniqueRange(
					patNext,
					patLast,
					"patient");
				validateUniqueRange(
					visNext,
					visLast,
					"visit");
			}
			catch (UniqueIdException ex)
			{
				// The error is logged before being wrapped, so stream readers see only the
				// IOException and its message.
				PMDUtils.logError(
					ex,
					ex.getMessage());
				throw new IOException(
					"UniqueIdException trying to create a UniqueIds object from server data: " + ex.getMessage());
			}
		}

		return new UniqueIds(
			patNext,
			patLast,
			visNext,
			visLast,
			userId);
	}

	public static final UniqueIds createFromCursor(Cursor cursor)
	{
		// Skip the ID field; it'll always be 0.
		long patNext = cursor.getLong(1);
		long patLast = cursor.getLong(2);
		long visNext = cursor.getLong(3);
		long visLast = cursor.getLong(4);
		long userId = cursor.getLong(5);

		return new UniqueIds(
			patNext,
			patLast,
			visNext,
			visLast,
			userId);
	}

	private static final void validateUniqueRange(
		long next,
		long last,
		String idName)
		throws UniqueIdException
	{
		// Checks run in order: next at least 1000, next not above last, last at least 1000, then
		// the size limit.
		if (next < 1000)
		{
			throw new UniqueIdException(
				"Don't allow negative or very small " + idName + " next ID: " + next);
		}

		if (next > last)
		{
			throw new UniqueIdException(
				"Don't allow " + idName + " next ID, " + next + ", that is greater than the end of the range, " + last);
		}

		if (last < 1000)
		{
			throw new UniqueIdException(
				"Don't allow negative or very small " + idName + " last ID: " + last);
		}

		// Count is last minus next: next 5000 and last 15000 give 10000 and pass, while last 15001
		// gives 10001 and throws.
		long count = last - next;
		if (count > UNIQUE_RANGE_MAX_BLOCK_SIZE)
		{
			throw new UniqueIdException(
				"Don't allow a " + idName + " ID range of size " + count + ", which is larger than " + UNIQUE_RANGE_MAX_BLOCK_SIZE);
		}
	}

	private final long patientNextId;
	private final long patientLastId;
	private final long visitNextId;
	private final long visitLastId;
	private final long userId;
}
