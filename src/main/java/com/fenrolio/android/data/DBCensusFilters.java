/*
 * Holds census filter choices (locations, profiles, custom field values, census groups, an
 * appointments-screen flag and the date whose appointments to show) and stores part of them in
 * SQLite. Only location ids, profile ids and the flag are bound on insert and read back by
 * createFromCursor, which rebuilds custom fields and census groups as empty collections. The date
 * is never stored; each construction resets it from PMDUtils.getProfileCalendar. getId always
 * returns 0, and deleting throws, so rows are written but not deleted through this class.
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

public final class DBCensusFilters extends DatabaseInsertable implements Serializable {

  private static final long serialVersionUID = 1L;
  private Set<Long> locationIds;
  private Set<Long> profileIds;
  private LocalDate dateToShowAppointments;
  private boolean isOnAppointmentsScreen;
  private Map<Long, Set<String>> customFields;
  private final Set<Long> censusGroupIds;

  public DBCensusFilters(final Set<Long> profileIds, final Set<Long> locationIds, final Map<Long, Set<String>> customFields,
      final Set<Long> censusGroupIds, final boolean isOnAppointmentsScreen) {
    this.profileIds = profileIds;
    this.locationIds = locationIds;
    this.isOnAppointmentsScreen = isOnAppointmentsScreen;
    this.customFields = customFields;
    this.censusGroupIds = censusGroupIds;
    // Every construction, including createFromCursor, starts from the profile's calendar date
    // instead of a saved date.
    this.dateToShowAppointments = PMDUtils.getProfileCalendar();
  }
  
  public DBCensusFilters(){
    this(new HashSet<Long>(), new HashSet<Long>(), new HashMap<Long, Set<String>>(), new HashSet<Long>(), false);
  }

  @Override
  public final void prepareInsertQuery(final SQLiteStatement statement) {
    // Bind slots 1 to 3 must match the insert statement's column order, which createFromCursor
    // reads back as columns 0 to 2. A set such as {3, 7} is joined as "3,7" in the set's own
    // iteration order, and a null set binds "".
    statement.bindString(1, (this.getLocationIds() != null) ? StringUtils.join(this.getLocationIds(), ",") : "");
    statement.bindString(2, (this.getProfileIds() != null) ? StringUtils.join(this.getProfileIds(), ",") : "");
    statement.bindLong(3, isOnAppointmentsScreen ? 1 : 0);
  }

  @Override
  public final void prepareDeleteQuery(final SQLiteStatement statement) {
    throw new NotImplementedException("prepareDeleteQuery is not implemented for CensusFilters because it is not sync'd.");

  }

  @Override
  public final long getId() {
    return 0;
  }

  public final Set<Long> getLocationIds() {
    return locationIds;
  }

  public final Set<Long> getProfileIds() {
    return profileIds;
  }

  public final Map<Long, Set<String>> getCustomFields() {
    return customFields;
  }

  public final LocalDate getDateToShowAppointments() {
    return dateToShowAppointments;
  }

  /**
   * Rejects dates older than today minus the archive window, returning false and keeping the old
   * date. With a 30-day window, a date 31 days back is refused, while exactly 30 days back is
   * accepted because isBefore is strict. The date must be non-null.
   */
  public final boolean setDateToShowAppointments(final LocalDate daysProspective, Context context) {
    final int archiveWindow = DatabaseHelper.get().getPreferences().getPreferences(context).getAppointmentArchivingWindowDays();
    if (daysProspective.isBefore(LocalDate.now().minusDays(archiveWindow))) {
      return false;
    } else {
      this.dateToShowAppointments = daysProspective;
      return true;
    }
  }

  public static final DBCensusFilters createFromCursor(final Cursor cursor) {
    final Set<Long> locationIds = PMDUtils.splitAndParseAsSet(cursor.getString(0));
    final Set<Long> profileIds = PMDUtils.splitAndParseAsSet(cursor.getString(1));
    // Any positive stored value means true, the reverse of the 1 or 0 bound on insert.
    final boolean isOnAppointmentsScreen = cursor.getLong(2) > 0;
    return new DBCensusFilters(profileIds, locationIds, new HashMap<Long, Set<String>>(), new HashSet<Long>(), isOnAppointmentsScreen);
  }

}
