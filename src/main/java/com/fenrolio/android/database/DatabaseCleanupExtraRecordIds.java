package com.fenrolio.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.PMDUtils;

import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.LongList;

/**
 * Collects the ids downloaded for a table during an all-or-nothing sync so that, once the download is finished, every record
 * of the table whose id is not among them can be deleted together with its associated records.
 **/
final class DatabaseCleanupExtraRecordIds
{

	private final LongList downloadedIds = new ArrayLongList(100);
	private final String  SELECT_IDS_EXCEPT_IDS_STATEMENT;

	private final TableHelper tableHelper;
	
	public DatabaseCleanupExtraRecordIds(TableHelper tableHelper)
	{		 
		this.tableHelper = tableHelper;
		
		SELECT_IDS_EXCEPT_IDS_STATEMENT = "SELECT id FROM " + tableHelper.getTableName() + " WHERE id NOT IN " + PMDUtils.LIST_PLACEHOLDER;
	}
	
	/**
	 * Duplicates are kept. They only repeat values in the NOT IN list.
	 */
	public final void addDownloadedId(long id)
	{
		downloadedIds.add(id);
	}

	public final void doCleanup(DatabaseAdapter db,final BulkInserter bulkInserter,SQLiteDatabase sqldb)
	{
		// add a placeholder id so the IN list is never empty
		if(downloadedIds.isEmpty())
		{
			// With -1 in the list, every row with a non-negative id is selected, so an empty
			// download removes all records. The list keeps the -1 afterwards.
			downloadedIds.add(-1L);
		}
		
		final QueryResultHandler resultHandler = new QueryResultHandler() 
		{
			@Override
			public final void handleResult(Cursor c)
			{
				while(c.moveToNext())
				{
					// here we need to delete the base record and its associated relation records. 
				 	tableHelper.deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(c.getLong(0),bulkInserter);
				}
			}
		};
		
		// sqldb lets the query run inside the caller's open transaction. Null falls back to the
		// readable database.
		db.rawQuery(PMDUtils.addListToQuery(SELECT_IDS_EXCEPT_IDS_STATEMENT, downloadedIds), new String[]{}, resultHandler,sqldb);
	}
}
