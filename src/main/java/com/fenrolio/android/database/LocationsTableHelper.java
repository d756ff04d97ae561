/*
 * Keeps the locations table and an in-memory snapshot of it. The snapshot has a map of every
 * location by ID, plus a name-ordered list, an ID set and a grouping by code that hold only
 * selectable locations. The first read that finds the snapshot empty rebuilds it from one query,
 * under a lock shared by all instances, and publishes the new map to observers.
 * getLocationsAndPlacesOfService turns the selectable list into filter entries with
 * place-of-service headings. onCreate rebuilds the table and clears the snapshot, so the next read
 * queries the new table.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.CensusLocationFilterAdapterItem;
import com.fenrolio.android.data.Location;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class LocationsTableHelper implements TableHelper<Location> {
	private final static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "LocationsTableHelper");
	/**
	 * Guards all four cached collections; being static, it is one lock for every instance.
	 */
	private final static Object recacheLocationsLock = new Object();

	/**
	 * Returned by getLocationName for an ID that is not in the cache or whose name is blank.
	 */
	public final static String MISSING_LOCATION_NAME = "(not available)";

	private static final String TABLE_NAME = "locations";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_IS_DELETED = "is_deleted";
	private static final String COLUMN_PLACE_OF_SERVICE_CODE = "place_of_service_code";

	/**
	 * The place_of_service_code column is not created here; onCreate adds it afterwards through
	 * upgradeToPlaceOfService, the same ALTER used on older tables.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + "id INTEGER PRIMARY KEY," + COLUMN_NAME
			+ " TEXT collate nocase," + COLUMN_IS_DELETED + " INTEGER" + ");";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	/**
	 * The name column uses nocase collation, so this order, and the cached sorted list built from
	 * it, ignores letter case.
	 */
	private static final String SQL_SELECT_LOCATIONS = "SELECT id, " + COLUMN_NAME + ", " + COLUMN_IS_DELETED + ", "
			+ COLUMN_PLACE_OF_SERVICE_CODE + " " + "FROM " + TABLE_NAME + " " + "ORDER BY " + COLUMN_NAME;
	/**
	 * INSERT OR REPLACE is keyed on id, so sending a location again overwrites its earlier row.
	 */
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, " + COLUMN_NAME + ", "
			+ COLUMN_IS_DELETED + ", " + COLUMN_PLACE_OF_SERVICE_CODE + ") VALUES (?, ?, ?, ?);";
	/**
	 * Deletion only sets the flag, so the row stays readable and its ID still resolves to a name.
	 */
	private static final String SQL_DELETE = "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_DELETED + " = 1 WHERE id = ?;";

	// This is a buffer of locations, keyed by ID, to save ourselves from hitting the DB
	// every time we need to resolve a non-null location ID.  The only catch is, every
	// time code changes the locations, we need to purge the cache.
	//
	// Soft-deleted locations stay in the locations map, since other records may still
	// reference them and their names may still need to be displayed.  They are left out
	// of the sorted list and the ID set, which only hold selectable locations.
	private Map<Long, Location> locations = null;
	/**
	 * Null until the first read or after onCreate; a null field is what makes a getter rebuild the
	 * cache.
	 */
	private List<Location> sortedLocationsWithoutOfficeAndUnspecified = null;
	private Set<Long> locationsWithoutOfficeAndUnspecifiedIds = null;

	// Cache of locations keyed by their place of service code (null POS codes indexed under null).
	private Map<String, List<Location>> placeOfServices = null;

	/**
	 * Receives the fresh map after each rebuild and null after onCreate.
	 */
	private InitializedObservable<Map<Long, Location>> locationsObservable = new InitializedObservable<>();

	public Location getLocation(long locationId, Context context)
	{
		// Zero and negative IDs mean no location and return null without loading the cache.
		if (locationId <= 0)
			return null;
		return getLocations(context).get(locationId);
	}

	public String getLocationName(long locationId, Context context)
	{
		// Returns an empty string for no location, but returns the placeholder for an ID that is
		// set yet cannot be resolved, e.g. an ID 7 that is absent from the table.
		if (locationId <= 0)
			return "";

		Location location = getLocations(context).get(locationId);
		if ((location == null) || (StringUtils.isBlank(location.getName())))
			return LocationsTableHelper.MISSING_LOCATION_NAME;
		return location.getName();
	}

	public void cacheLocations(Context context) {
		// Called only to fill the cache; the returned map is discarded.
		this.getLocations(context);
	}

	private Map<Long, Location> getLocations(final Context context) {
		synchronized (recacheLocationsLock) {
			if (locations == null)
				this.refreshCache(context);
			return locations;
		}
	}

	public InitializedObservable<Map<Long, Location>> observeLocations() {
		return locationsObservable;
	}

	public void refreshCache(final Context context) {
		synchronized(recacheLocationsLock) {
			// The new collections are filled first and swapped in after the query, so a caller
			// still holding the old map or list never sees a half-filled one.
			final Map<Long, Location> newLocations = new HashMap<>(20);
			final List<Location> newSortedList = new ArrayList<>(20);
			final Set<Long> newLocationIdSet = new HashSet<>(20);
			final Map<String, List<Location>> newPlaceOfServices = new HashMap<>(20);

			final QueryResultHandler<Location> handler = new QueryResultHandler<Location>() {
				@Override
				public void handleResult(Cursor cursor) {
					while (cursor.moveToNext()) {
						Location location = Location.createFromCursor(cursor);
						newLocations.put(location.getId(), location);
						// Deleted locations are kept out, and so are names beginning with
						// Unspecified or Office in any case; e.g. 'office 2' is excluded but
						// 'Offsite' is kept. A null name starts with neither, so it is kept.
						if (!location.isDeleted() &&
								!StringUtils.startsWithIgnoreCase(location.getName(), "Unspecified") &&
								!StringUtils.startsWithIgnoreCase(location.getName(), "Office")) {
							String placeOfServiceCode = location.getPlaceOfServiceCode();
							// HashMap accepts a null key, so locations without a code are grouped
							// under null.
							List<Location> location_pos = newPlaceOfServices.get(placeOfServiceCode);
							if (location_pos == null) {
								location_pos = new ArrayList<>();
								newPlaceOfServices.put(placeOfServiceCode, location_pos);
							}
							location_pos.add(location);
							newSortedList.add(location);
							newLocationIdSet.add(location.getId());
						}
					}
				}
			};

			DatabaseAdapter.get(context).rawQuery(SQL_SELECT_LOCATIONS, null, handler);
			this.locations = newLocations;
			this.sortedLocationsWithoutOfficeAndUnspecified = newSortedList;
			this.locationsWithoutOfficeAndUnspecifiedIds = newLocationIdSet;
			this.placeOfServices = newPlaceOfServices;
			// Published inside the lock, after all four fields point at the new data.
			locationsObservable.onNext(newLocations);
		}
	}

	public List<CensusLocationFilterAdapterItem> getLocationsAndPlacesOfService(Context context) {
		List<CensusLocationFilterAdapterItem> items = new ArrayList<>();
		Map<String,CensusLocationFilterAdapterItem> placeofServicesItems = new HashMap<>();

		synchronized (recacheLocationsLock) {
			// A rebuild fills all four fields together, so checking one of them is enough.
			if (this.placeOfServices == null)
				this.refreshCache(context);
			List<Location> locations = sortedLocationsWithoutOfficeAndUnspecified;
			if (locations != null) {
				for (Location location : locations) {
					String placeOfServiceCode = location.getPlaceOfServiceCode();
					// Grouping depends on the place-of-service name, not the code: a location with
					// a code but no name becomes a plain entry with a null code.
					if (location.getPlaceOfServiceName() == null) {
						// no place of service
						items.add(new CensusLocationFilterAdapterItem(location.getName(), location.getId(), false, null, false));
					} else {
						CensusLocationFilterAdapterItem locationItem =
								new CensusLocationFilterAdapterItem(location.getName(), location.getId(), false, placeOfServiceCode, false);
						// The first location with a given code creates that code's heading entry;
						// later locations with the same code attach to it.
						CensusLocationFilterAdapterItem posItem = placeofServicesItems.get(placeOfServiceCode);
						if (posItem == null) {
							posItem = new CensusLocationFilterAdapterItem(location.getPlaceOfServiceName(), null, true, placeOfServiceCode, false);
							placeofServicesItems.put(placeOfServiceCode, posItem);
							items.add(posItem);
						}
						posItem.locations.add(locationItem);
						items.add(locationItem);
					}
				}
			}
			// special meaning all locations
			items.add(new CensusLocationFilterAdapterItem("All Locations", null, false, null, true));
		}

		// Place-of-service headings come first, sorted by name, with code 99 next to last and
		// unassigned last. Entries flagged isHeading come next. All location entries follow by
		// name, whether grouped or not.
		Collections.sort(items,
		(CensusLocationFilterAdapterItem lhs, CensusLocationFilterAdapterItem rhs) -> {
			if (lhs.isPlaceOfService) {
				if (rhs.isPlaceOfService) {
					if (lhs.isUnassignedPos())
						return rhs.isUnassignedPos() ? 0 : 1;
					if (lhs.placeOfServiceCode.equals("99")) {
						if (rhs.isUnassignedPos()) return -1;
						return rhs.placeOfServiceCode.equals("99") ? 0 : 1;
					}
					if (rhs.isUnassignedPos() || rhs.placeOfServiceCode.equals("99"))
						return -1;
					return lhs.name.compareTo(rhs.name);
				} else {
					return -1;
				}
			} else {
				if (rhs.isPlaceOfService) {
					return 1;
				} else {
					if (lhs.isHeading)
						return rhs.isHeading ? 0 : -1;
					else if (rhs.isHeading)
						return 1;
					else
						return lhs.name.compareTo(rhs.name);
				}
			}
		});

		// Place-of-service headings sort before everything else, so when all locations share one
		// code, e.g. 11, index 0 is that single heading.
		if (placeofServicesItems.size() == 1)
			items.remove(0); // if only one place of service omit heading

		return items;
	}

	/**
	 * Returns the cached list object itself, which other callers share.
	 */
	public List<Location> getAllLocationsSortedWithoutUnspecifiedAndOffice(final Context context) {
		synchronized (recacheLocationsLock) {
			if (this.sortedLocationsWithoutOfficeAndUnspecified == null)
				this.refreshCache(context);
			return this.sortedLocationsWithoutOfficeAndUnspecified;
		}
	}

	public Set<Long> getAllLocationsWithoutUnspecifiedAndOfficeIdSet(final Context context) {
		synchronized (recacheLocationsLock) {
			if (this.locationsWithoutOfficeAndUnspecifiedIds == null)
				this.refreshCache(context);
			return this.locationsWithoutOfficeAndUnspecifiedIds;
		}
	}

	@Override
	public List<Location> getList(Context context) {
		return getAllLocationsSortedWithoutUnspecifiedAndOffice(context);
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Location> bulkInserter) {
		throw new NotImplementedException();
	}

	/**
	 * Clears the caches before the table is rebuilt and publishes null to observers after, so an
	 * observer that reads the locations again reads the new table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (recacheLocationsLock) {
			locations = null;
			sortedLocationsWithoutOfficeAndUnspecified = null;
			locationsWithoutOfficeAndUnspecifiedIds = null;
			placeOfServices = null;
		}

		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);

		// Adds place_of_service_code, so a fresh table has the same columns as an upgraded one.
		upgradeToPlaceOfService(db);
		// Published outside the lock, once the new table exists.
		locationsObservable.onNext(null);
	}

	/**
	 * Schema change applied to locations tables created by older versions of the application.
	 */
	public void UpgradeFromVersion2010(SQLiteDatabase db) {
		// NOT NULL DEFAULT 0 marks every row already in the table as not deleted.
		db.execSQL("ALTER TABLE locations ADD is_deleted INTEGER NOT NULL DEFAULT 0;");
	}

	public void upgradeToPlaceOfService(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE locations ADD place_of_service_code TEXT collate nocase;");
	}

	@Override
	public BulkInserter<Location> getBulkInserter(Context context) {
		// Pairs the replacing insert with the soft-delete UPDATE.
		return new BulkInserter<Location>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
	}

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
