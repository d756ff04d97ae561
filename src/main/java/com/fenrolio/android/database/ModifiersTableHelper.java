/*
 * Caches the modifiers table as a map by ID and a name-ordered list, both including soft-deleted
 * modifiers. Both are rebuilt from one query, under a shared lock, whenever a read finds them
 * null. Callers take either the whole list or an active-only copy. getModifierFilterIds merges the
 * active modifiers with deleted ones that are still selected and returns their IDs ordered by
 * name. Bulk writes replace rows by ID and delete rows outright.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.data.Location;
import com.fenrolio.android.data.Modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifiersTableHelper implements TableHelper<Modifier> {
	private static final Object recacheModifiersLock = new Object();

	public final static String MISSING_MODIFIER_NAME = "(not available)";

	private static final String TABLE_NAME = "modifiers";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_IS_DELETED = "is_deleted";

	/**
	 * is_deleted is added afterwards by upgradeAddSoftDeleteBit, which onCreate runs.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + "id INTEGER PRIMARY KEY," + COLUMN_NAME + " TEXT collate nocase"
			+ ");";
	private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	private static final String SQL_SELECT_MODIFIERS = "SELECT id, " + COLUMN_NAME + ", " + COLUMN_IS_DELETED + " " + "FROM " + TABLE_NAME + " "
			+ "ORDER BY " + COLUMN_NAME;
	private static final String SQL_INSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, " + COLUMN_NAME + ", " + COLUMN_IS_DELETED
			+ ") VALUES (?, ?, ?);";
	/**
	 * Removes the row itself, unlike the soft delete used for locations.
	 */
	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";

	// This is a buffer of modifiers, keyed by ID, to save ourselves from hitting the DB
	// every time we need to resolve a non-null modifier ID.  The only catch is, every
	// time code changes the modifiers, we need to purge the cache.
	private Map<Long, Modifier> modifiers = null;
	private List<Modifier> sortedModifiers = null;

	public Modifier getModifier(long modifierId, Context context) {
		synchronized (recacheModifiersLock) {
			if (modifiers == null)
				this.refreshCache(context);
			// Returns null for an ID not in the table; deleted modifiers are still found.
			return modifiers.get(modifierId);
		}
	}

	private List<Modifier> getModifiersSortedByName(Context context) {
		synchronized (recacheModifiersLock) {
			if (sortedModifiers == null)
				this.refreshCache(context);
			return sortedModifiers;
		}
	}

	public List<Modifier> getActiveModifiersSortedByName(Context context) {
		// Copied so that removing deleted entries leaves the cached list intact.
		List<Modifier> sorteds = new ArrayList<>(getModifiersSortedByName(context));
		// Walking from the end keeps each removal from shifting entries not yet visited. For
		// deleted A and C in [A, B, C], C goes at index 2, B stays, and A goes at index 0, leaving
		// [B].
		for (int i = sorteds.size() - 1; i >= 0; i--) {
			Modifier m = sorteds.get(i);
			if (m.isDeleted())
				sorteds.remove(i);
		}
		return sorteds;
	}

	public void refreshCache(Context context) {
		synchronized (recacheModifiersLock) {
			final Map<Long, Modifier> newModifiers = new HashMap<>(5);
			final List<Modifier> newSortedList = new ArrayList<>(5);

			final QueryResultHandler<Location> handler = new QueryResultHandler<Location>() {

				@Override
				public void handleResult(Cursor cursor) {
					while (cursor.moveToNext()) {
						Modifier modifier = Modifier.createFromCursor(cursor);
						newModifiers.put(modifier.getId(), modifier);
						newSortedList.add(modifier); //deleted items are kept as well
					}
				}

			};

			// Rows arrive ordered by name with case ignored, because the column uses nocase
			// collation.
			DatabaseAdapter.get(context).rawQuery(SQL_SELECT_MODIFIERS, null, handler);
			this.modifiers = newModifiers;
			this.sortedModifiers = newSortedList;
		}
	}

	@Override
	public List<Modifier> getList(Context context) {
		return getModifiersSortedByName(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Cleared so the next read queries the rebuilt table.
		modifiers = null;
		sortedModifiers = null;

		dropTablesIfExists(db);
		db.execSQL(SQL_CREATE);

		upgradeAddSoftDeleteBit(db);
	}

	@Override
	public BulkInserter<Modifier> getBulkInserter(Context context) {
		return new BulkInserter<Modifier>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
	}

	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL(SQL_DROP);
	}

	@Override
	public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter<Modifier> bulkInserter) {
		// Only the ID is needed to build the delete.
		bulkInserter.deleteRecord(new Modifier(id));
	}

	public static List<Long> getModifierFilterIds(Context context, List<Long> selectedIds) {
		// pull all currently active modifiers
		ModifiersTableHelper dbh = DatabaseHelper.get().getModifiers();
		List<Modifier> filterModifiers = dbh.getActiveModifiersSortedByName(context);

		// add in the current selected filter items
		for (Long modifierId : selectedIds) {
			Modifier selected = dbh.getModifier(modifierId, context);
			// Deleted modifiers are not in the active list, so a selected deleted one is added
			// back to keep it in the filter.
			if (selected == null || selected.isDeleted())
				filterModifiers.add(selected);
		}

		// sort the filter items
		Collections.sort(filterModifiers, (Modifier m1, Modifier m2) -> m1.getName().compareTo(m2.getName()));

		List<Long> modifierIds = new ArrayList<>();
		for (Modifier m : filterModifiers)
			modifierIds.add(m.getId());
		return modifierIds;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Adds the soft-delete column to the modifiers table.
	 */
	public void upgradeAddSoftDeleteBit(SQLiteDatabase db) {
		// NOT NULL DEFAULT 0 leaves every existing row not deleted.
		String sql = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_IS_DELETED + " INTEGER NOT NULL DEFAULT 0;";
		db.execSQL(sql);
	}
}
