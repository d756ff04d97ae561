/*
 * Holds the census filter selections and the date used for appointments, and stores part of them
 * as a row through DatabaseInsertable. prepareInsertQuery binds the location IDs and profile IDs
 * as comma-joined strings and the appointments-screen flag as 1 or 0, in parameters 1 to 3.
 * createFromCursor reads columns 0 to 2 back in that same order, so the two must change together.
 * Custom fields, census group IDs and the date are not stored; a restored object gets empty ones
 * and a fresh date from PMDUtils.getProfileCalendar.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public final class CensusFilters extends DatabaseInsertable implements Serializable
{

	/**
	 * The sets and map are kept as given, and the appointments date starts from
	 * PMDUtils.getProfileCalendar().
	 */
	public CensusFilters(Set<Long> profileIds, Set<Long> locationIds, Map<Long, Set<String>> customFields, Set<Long> censusGroupIds, boolean isOnApptsScreen)
	{
		super();

		this.profileIds = profileIds;
		this.locationIds = locationIds;
		this.isOnAppointmentsScreen = isOnApptsScreen;
		this.customFields = customFields;
		this.censusGroupIds = censusGroupIds;
		this.dateToShowAppointments = PMDUtils.getProfileCalendar();
	}
	
	public CensusFilters()
	{
		this(new HashSet<Long>(), new HashSet<Long>(), new HashMap<Long, Set<String>>(), new HashSet<Long>(), false);
	}
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public final void prepareInsertQuery(SQLiteStatement bindHelper)
	{
		// A null set binds an empty string; {3, 7} binds "3,7", joined in the set's iteration
		// order.
		bindHelper.bindString( 1, getLocationIds() == null ? 				"" 
				:									StringUtils.join(getLocationIds(), ","));
		
		bindHelper.bindString( 2, getProfileIds() == null ? 				"" 
				:								StringUtils.join(getProfileIds(), ","));
		
		bindHelper.bindLong( 3,	this.isOnAppointmentsScreen ? 1 : 0 );				
	}

	@Override
	public final void prepareDeleteQuery(SQLiteStatement bindHelper)
	{
		// Any delete attempt throws, so these filters can only be inserted.
		throw new NotImplementedException  ("prepareDeleteQuery is not implemented for CensusFilters because it is not sync'd.");
		
	}
	
	@Override
	public final long getId()
	{
		return 0;
	}
	
	public final Set<Long> getLocationIds()
	{
		return this.locationIds;
	}
	
	public final Set<Long> getProfileIds()
	{
		return profileIds;
	}
	
	public final Map<Long, Set<String>> getCustomFields()
	{
		return customFields;
	}
	
	public final LocalDate getDateToShowAppointments()
	{
		return this.dateToShowAppointments;
	}
	
	public final boolean setDateToShowAppointments(LocalDate localDate, Context context)
	{
		int dayRange = DatabaseHelper.get().getPreferences().getPreferences(context).getAppointmentArchivingWindowDays();
		
		// Rejects dates more than the archiving window before today and leaves the stored date
		// unchanged. With a 30-day window, 31 days ago returns false, while exactly 30 days ago is
		// accepted because isBefore is strict.
		if(localDate.isBefore(new LocalDate().minusDays(dayRange)))
		{
			return false;
		}
		else
		{
			this.dateToShowAppointments = localDate;
			return true;
		}

	}
	
	private Set<Long> profileIds;
	private Set<Long> locationIds;
	private Map<Long, Set<String>> customFields;
	private LocalDate dateToShowAppointments;

	private boolean isOnAppointmentsScreen;
	private final Set<Long> censusGroupIds;
	
	public final boolean isOnAppointmentsScreen() { return this.isOnAppointmentsScreen; }
	public final void setIsOnAppointmentsScreen(boolean value) { this.isOnAppointmentsScreen = value; }
	
	public final static CensusFilters createFromCursor(Cursor cursor)
	{
		
		Set<Long> locationIds = PMDUtils.splitAndParseAsSet(cursor.getString(0));
		Set<Long> profileIds = PMDUtils.splitAndParseAsSet(cursor.getString(1));
		// Any positive stored value counts as true, which matches the 1 that insert binds for
		// true.
		boolean isOnApptsScreen = (cursor.getLong(2) > 0);
		
		return new CensusFilters(profileIds, locationIds, new HashMap<Long, Set<String>>(), new HashSet<Long>(), isOnApptsScreen);
	}
	
	
	
}
