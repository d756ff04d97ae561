/*
 * Holds one set of account-wide settings. It can be built from a binary server stream or from a
 * database row, and it is written back with a single insert statement. createFromData and
 * createFromCursor each rebuild the twelve values through the constructor, and prepareInsertQuery
 * binds them in that same order as parameters 1 to 12. Boolean settings travel as integers in both
 * the stream and the table, and count as true only when positive. Every field is final, so
 * changing a setting means building a new object.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;

/**
 * getId always returns 0 and row deletion throws, so instances carry no identity of their own.
 */
public final class Preferences extends DatabaseInsertable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int autoSyncFrequencySeconds;
	private final boolean isMrnMandatory;
	private final boolean isSsnHidden;
	private final boolean isMrnHidden;
	private final boolean isDobOptional;
	private final boolean isCptClear;
	private final boolean disableProviderFilter;
	/**
	 * Raw key as stored; getCensusSortOrder maps it to the enum and falls back to the default when
	 * the key is not recognised.
	 */
	private final int censusSortOrder;
	private final int patientsShouldBeVisitedEveryXDays;
	private final int showOldAppointmentsForXDays;
	private final boolean allowReviewAndApproveOnDevice;
	private final boolean allowMessageCompose;

	public Preferences(int autoSyncFrequencySeconds, boolean isMrnMandatory, boolean isSsnHidden, boolean isMrnHidden, boolean isDobOptional, boolean isCptClear, boolean disableProviderFilter, int censusSortOrder, int patientsShouldBeVisitedEveryXDays, int showOldAppointmentsForXDays, boolean allowReviewAndApproveOnDevice, boolean allowMessageCompose)
	{
		this.autoSyncFrequencySeconds = autoSyncFrequencySeconds;
		this.isMrnMandatory = isMrnMandatory;
		this.isSsnHidden = isSsnHidden;
		this.isMrnHidden = isMrnHidden;
		this.isDobOptional = isDobOptional;
		this.isCptClear = isCptClear;
		this.disableProviderFilter = disableProviderFilter;
		this.censusSortOrder = censusSortOrder;
		this.patientsShouldBeVisitedEveryXDays = patientsShouldBeVisitedEveryXDays;
		this.showOldAppointmentsForXDays = showOldAppointmentsForXDays;
		this.allowReviewAndApproveOnDevice = allowReviewAndApproveOnDevice;
		this.allowMessageCompose = allowMessageCompose;
	}

	@Override
	public final void prepareInsertQuery(SQLiteStatement stmt)
	{
		// Parameter indices are 1-based and must match the column order of the insert statement.
		// Booleans are stored as 1 or 0, which createFromCursor reads back with > 0.
		stmt.bindLong(1, autoSyncFrequencySeconds);
		stmt.bindLong(2, isMrnMandatory ? 1 : 0);
		stmt.bindLong(3, isSsnHidden ? 1 : 0);
		stmt.bindLong(4, isMrnHidden ? 1 : 0);
		stmt.bindLong(5, isDobOptional ? 1 : 0);
		stmt.bindLong(6, isCptClear ? 1 : 0);
		stmt.bindLong(7, disableProviderFilter ? 1 : 0);
		stmt.bindLong(8, censusSortOrder);
		stmt.bindLong(9, patientsShouldBeVisitedEveryXDays);
		stmt.bindLong(10, showOldAppointmentsForXDays);
		stmt.bindLong(11, allowReviewAndApproveOnDevice ? 1 : 0);
		stmt.bindLong(12, allowMessageCompose ? 1 : 0);
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement stmt)
	{
		// A caller that deletes through the DatabaseInsertable contract gets an unchecked
		// NotImplementedException instead of a bound statement.
		throw new NotImplementedException("prepareDeleteQuery is not implemented for Preferences because it is an all-or-nothing database.");
	}

	public static final Preferences createFromData(DataInputStream in) throws IOException
	{
		// The stream holds fifteen 4-byte ints in a fixed order, three of which are read and
		// dropped; removing any read would shift every later field. A flag counts as true only
		// when positive, so 1 gives true and 0 or -1 gives false.
		int autoSyncFrequencySeconds = in.readInt();
		boolean isMrnMandatory = in.readInt() > 0;
		boolean isSsnHidden = in.readInt() > 0;
		in.readInt();	//unused field
		boolean isMrnHidden = in.readInt() > 0;
		boolean isDobOptional = (in.readInt() > 0);
		in.readInt();	//unused field
		boolean isCptClear = in.readInt() > 0;
		in.readInt();	//unused field
		boolean disableProviderFilter = in.readInt() > 0;
		int censusSortOrder = in.readInt();
		int patientsShouldBeVisitedEveryXDays = in.readInt();
		int showOldAppointmentsForXDays = in.readInt();
		boolean allowReviewAndApproveOnDevice = in.readInt() > 0;
		boolean allowMessageCompose = in.readInt() > 0;

		return new Preferences(autoSyncFrequencySeconds, isMrnMandatory, isSsnHidden, isMrnHidden, isDobOptional, isCptClear, disableProviderFilter, censusSortOrder, patientsShouldBeVisitedEveryXDays, showOldAppointmentsForXDays, allowReviewAndApproveOnDevice, allowMessageCompose);
	}

	public static final Preferences createFromCursor(Cursor c)
	{
		// Column 0 is not read; cursor columns 1 to 12 line up with insert parameters 1 to 12.
		final int autoSyncFrequencySeconds = c.getInt(1);
		final boolean isMrnMandatory = c.getInt(2) > 0;
		final boolean isSsnHidden = c.getInt(3) > 0;
		final boolean isMrnHidden = c.getInt(4) > 0;
		final boolean isDobOptional = c.getInt(5) > 0;
		final boolean isCptClear = c.getInt(6) > 0;
		final boolean disableProviderFilter = c.getInt(7) > 0;
		final int censusSortOrder = c.getInt(8);
		final int patientsShouldBeVisitedEveryXDays = c.getInt(9);
		final int showOldAppointmentsForXDays = c.getInt(10);
		final boolean allowReviewAndApproveOnDevice = c.getInt(11) > 0;
		final boolean allowMessageCompose = c.getInt(12) > 0;

		return new Preferences(autoSyncFrequencySeconds, isMrnMandatory, isSsnHidden, isMrnHidden, isDobOptional, isCptClear, disableProviderFilter, censusSortOrder, patientsShouldBeVisitedEveryXDays, showOldAppointmentsForXDays, allowReviewAndApproveOnDevice, allowMessageCompose);
	}

	public final int getAutoSyncFrequencySeconds()
	{
		return autoSyncFrequencySeconds;
	}

	public final boolean isMrnMandatory()
	{
		return isMrnMandatory;
	}

	public final boolean isSsnHidden()
	{
		return isSsnHidden;
	}

	public final boolean isMrnHidden()
	{
		return isMrnHidden;
	}

	public final boolean isDobOptional()
	{
		return isDobOptional;
	}

	public final boolean isCptClear()
	{
		return isCptClear;
	}

	public final boolean isHideRounding()
	{
		// Returns the disableProviderFilter setting.
		return disableProviderFilter;
	}

	public final CensusSortOrder getCensusSortOrder()
	{
		// When fromKey gives null for the stored key, the default order is returned instead, so an
		// unrecognised key does not reach callers.
		CensusSortOrder sortOrder = CensusSortOrder.fromKey(censusSortOrder);
		if (sortOrder == null)
		{
			sortOrder = CensusSortOrder.getDefault();
		}

		return sortOrder;
	}

	public final int getPatientsShouldBeVisitedEveryXDays()
	{
		return patientsShouldBeVisitedEveryXDays;
	}

	public final int getAppointmentArchivingWindowDays()
	{
		// Returns the showOldAppointmentsForXDays value.
		return showOldAppointmentsForXDays;
	}

	public final boolean isAllowReviewAndApproveOnDevice()
	{
		return allowReviewAndApproveOnDevice;
	}

	public final boolean isAllowMessageCompose()
	{
		return allowMessageCompose;
	}

	@Override
	public final long getId()
	{
		// A constant, so every instance reports the same id.
		return 0;
	}
}
