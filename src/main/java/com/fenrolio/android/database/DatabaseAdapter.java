package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrolio.android.common.KeyUploadAsyncTask;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.sync.SyncActions;

import java.io.File;
import java.io.IOException;

/**
 * Adapter core to the database structure. We don't need to know anything about the table schemas, all of that is taken care of
 * by the "table helpers". We just let the table helpers know when they need to create tables and the table helpers take care of
 * everything else.
 */
public final class DatabaseAdapter extends SQLiteOpenHelper
{
	/**
	 * Changing this name opens a different database file, so data stored under the old name would
	 * not be read.
	 */
	private static final String	DATABASE_NAME_V2	= "fenrolio2";

	private static DatabaseAdapter		instance;

	/**
	 * Creates the single adapter on the first call, under the class lock. Later callers get the
	 * same instance, and the context they pass is ignored.
	 */
	public static DatabaseAdapter get(Context context)
	{
		synchronized (DatabaseAdapter.class)
		{
			if (instance == null)
				instance = new DatabaseAdapter(context);
		}

		return instance;
	}
	
	private final RecreationLock tableRecreationLock = new RecreationLock(); // lock used to prevent problems
																				// when trying to recreate
																				// tables

	private final Context	context;

	public final Context getContext()
	{
		return context;
	}

	/**
	 * Returns the writable database with a non-exclusive transaction already begun. The caller must end the transaction.
	 */
	public final SQLiteDatabase getWritableDatabaseWithOpenTransactionButYouShouldCloseItAndUseMutexesAroundAllThis()
	{
		// The transaction is left open. The caller must call setTransactionSuccessful to keep the
		// changes and must always call endTransaction, or later writers on this database will
		// block.
		final SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransactionNonExclusive();
			
		return db;
	}

	public final void rawQuery(String sql, String[] selectionArgs, QueryResultHandler resultHandler)
	{
		rawQuery(sql, selectionArgs, resultHandler, null);
	}
	
	/**
	 * With a null db this reads from the readable database. The cursor is closed as soon as the
	 * handler returns, so the handler must not keep it.
	 */
	public final void rawQuery(String sql, String[] selectionArgs, QueryResultHandler resultHandler, SQLiteDatabase db)
	{
		if(db == null)
			db = getReadableDatabase();
		
		final Cursor cursor = db.rawQuery(sql, selectionArgs);

		try
		{
			resultHandler.handleResult(cursor);
		}
		finally
		{
			cursor.close();
		}
	}

	public final void execSQL(String sql)
	{
		execSQL(sql,(SQLiteDatabase)null);
	}
	
	/**
	 * Pass the db that holds an open transaction to run the statement inside it. Null uses the
	 * writable database.
	 */
	public final void execSQL(String sql,SQLiteDatabase db)
	{ 
		if(db == null)
			db = getWritableDatabase();

		db.execSQL(sql);
	}

	public final void execSQL(String query, String[] methods)
	{
		execSQL(query,methods,null);
	}
	
	/**
	 * methods are the bind arguments for the ? placeholders in query.
	 */
	public final void execSQL(String query, String[] methods , SQLiteDatabase db)
	{
		if(db == null)
			db = getWritableDatabase();
		
		db.execSQL(query, methods);
	}

	@Override
	public final synchronized SQLiteDatabase getWritableDatabase()
	{
		// Locking is turned off on every handout. Both getters do it, so it holds whichever one is
		// called first.
		SQLiteDatabase db = super.getWritableDatabase();
		
		db.setLockingEnabled(false);
		
		return db;
	}

	@Override
	public final synchronized SQLiteDatabase getReadableDatabase()
	{          
		SQLiteDatabase db = super.getReadableDatabase();  
		
		db.setLockingEnabled(false);
		
		return db;
	}

	private DatabaseAdapter(Context context)
	{
		// The application context is used so the process-wide singleton does not hold on to an
		// Activity. 10565 is the schema version: raising it makes SQLiteOpenHelper call onUpgrade
		// with the stored version.
		super(context.getApplicationContext(), DATABASE_NAME_V2, null, 10565);

		this.context = context.getApplicationContext();
	}

	/**
	 * Steps run in ascending order and are not else-chained, so a database several versions behind
	 * passes through every later step in one call. Example: oldVersion 9760 runs the blocks for <
	 * 9770, < 9788, < 9800 and on, but not the one for 9770 <= v < 9783. Lower bounds such as ">=
	 * 8500" limit a step to tables that existed before this call, because an earlier block in the
	 * same call creates them with onCreate.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		PMDUtils.logComment("Attempting to Upgrade");

		/*
		 * NOTE: we always check if the oldVersion is < X. This way we can add new versions to the list as we need to without any need to
		 * update older behaviors
		 */
		

		if (oldVersion < 2010)
		{
			// this is our first real version number of the database. Before this all bets are off so we just drop the old tables and make a
			// new set

			dropAndRecreateAllTables(db);

			// The tables were just recreated empty, so initial sync has to run again.
			DatabaseHelper.get().getSyncStatus().setInitialSyncNotComplete(context);

			// Returning skips every later step, since each helper's onCreate has just built its
			// table.
			return;
		}
		else if (oldVersion < 3010)
		{
			/********************************
			 ** VERSION 2010 MIGRATION *
			 ********************************/

			DatabaseHelper.get().getUserInfo().UpgradeFromVersion2010(db);
			DatabaseHelper.get().getProfiles().UpgradeFromVersion2010(db);
			DatabaseHelper.get().getPreferences().UpgradeFromVersion2010(db);
			DatabaseHelper.get().getReferrals().UpgradeFromVersion2010(db);

			// These tables did not exist before 3010, so they are created here rather than
			// upgraded.
			DatabaseHelper.get().getModifiers().onCreate(db);

			// add the messages table for conversations
			DatabaseHelper.get().getMessages().onCreate(db);

			DatabaseHelper.get().getVisits().UpgradeFromVersion2010(db);

			DatabaseHelper.get().getLocations().UpgradeFromVersion2010(db);

			DatabaseHelper.get().getDiagnoses().UpgradeFromVersion2010(db);
			DatabaseHelper.get().getCharges().UpgradeFromVersion2010(db);
		}
		
		// This is not an else branch. From here on every block is checked for every oldVersion of
		// 2010 and up.
		if(oldVersion < 8220){
			
			DatabaseHelper.get().getFilters().UpgradeFromVersion3010(db);
			
		}

		if(oldVersion < 8300){
			
			DatabaseHelper.get().getProfiles().UpgradeToSupportPendingInvites(db);
			
		}
		
		if (oldVersion < 8400)
		{
			// we added an async worker queue and its associated table
			DatabaseHelper.get().getWorkerQueue().onCreate(db);

			DatabaseHelper.get().getAttachments().onCreate(db);

			DatabaseHelper.get().getMessages().UpgradeToSupportAttachments(db);
		}
		if (oldVersion < 8500)
		{
			DatabaseHelper.get().getQuestions().onCreate(db);
		}

		
		if(oldVersion < 8600)
		{
			DatabaseHelper.get().getEdits().upgradeToSupportAgeBasedEditsAndTemplateOutputs(db);
			
			DatabaseHelper.get().getTemplates().onCreate(db);
		}
		
		if(oldVersion < 8700)
		{
			DatabaseHelper.get().getDiagnoses().upgradeToSupportSuggestedCodes(db);
		}
		
		if (oldVersion < 8820)
		{
			DatabaseHelper.get().getMessages().upgradeAddNeededIndexes(db);	
		}
		
		if(oldVersion < 9000 && oldVersion >= 8600)
		{
			DatabaseHelper.get().getEdits().upgradeToSupportTemplateIsRequiredFlag(db);
		}

		if(oldVersion < 9100)
		{
			DatabaseHelper.get().getEdits().upgradeToSupportEditInputAnswers(db);
		}
		
		if(oldVersion < 9300)
		{
			DatabaseHelper.get().getVisits().upgradeToFullModifiersSupport(db);
		}

		if(oldVersion < 9350)
		{
			DatabaseHelper.get().getCharges().upgradeToNotMarkPatientAsSeenFlag(db);
		}

		if(oldVersion < 9400 && oldVersion >= 8500)
		{
			DatabaseHelper.get().getQuestions().upgradeToDocumentsOnVisitsSupport(db);
		}
		
		if(oldVersion < 9540 && oldVersion > 3010)
		{
			DatabaseHelper.get().getMessages().upgradeToFixConversationWithoutProfileIDs(db);
		}
		
		if(oldVersion < 9540)
		{
			DatabaseHelper.get().getCareTeam().upgradeToCareTeamSupport(db);
			UserPreferencesManager.upgradeToNewCensusFilters(context,db);
		}
		
		if(oldVersion < 9600)
		{
			DatabaseHelper.get().getVisitAttachments().upgradeToVisitAttachments(db);
		}
		
		if(oldVersion < 9610)
		{
			DatabaseHelper.get().getCharges().upgradeToLongCodeSearch(db);
			DatabaseHelper.get().getDiagnoses().upgradeToLongDiagnosisSearch(db);
		}
		
		if(oldVersion < 9700)
		{
			DatabaseHelper.get().getMessages().upgradeToMessagingAboutPatients(db);
		}
		
		if(oldVersion < 9721)
		{
			DatabaseHelper.get().getAwayMessages().upgradeToAwayMessages(db);
		}
		
		if(oldVersion < 9725)
		{
			DatabaseHelper.get().getMessages().upgradeToMessagingWithPatients(db);
			DatabaseHelper.get().getPatients().upgradeToMessagingWithPatients(db);
		}

		if(oldVersion < 9742)
		{
			DatabaseHelper.get().getEdits().upgradeToSupportCodeCombinationEdits(db);
		}
		
		if(oldVersion < 9750)
		{
			DatabaseHelper.get().getMessages().upgradeToGroups(context,db);
			DatabaseHelper.get().getGroups().onCreate(db);
		}

		if(oldVersion < 9770)
		{
			DatabaseHelper.get().getCensusGroups().onCreate(db);
			DatabaseHelper.get().getVisits().upgradeToCensusGroups(db);
			DatabaseHelper.get().getLocalChanges().upgradeToSyncVersion(db);
		}

		if (oldVersion >= 9770 && oldVersion < 9783){
			DatabaseHelper.get().getCensusGroups().upgradeToGroupCountSupport(db);
		}

		if (oldVersion < 9788) {
			DatabaseHelper.get().getAppointments().upgradeToAppointmentsCodesSupport(db);
		}

		// Only users who already have biometrics turned on are recorded as already asked.
		if(oldVersion < 9800 && UserPreferencesManager.getAccessor(getContext()).getUseBiometrics())
		{
			UserPreferencesManager.recordAskedUserAboutBioAuth(getContext());
		}

		if(oldVersion < 9850)
		{
			// setup the key upload job
			new KeyUploadAsyncTask(context).execute();
		}

		if(oldVersion < 9860)
		{
			DatabaseHelper.get().getProfiles().upgradeToSupportContactListBucketsV1(db);
		}
		
		if(oldVersion < 9870)
		{
			DatabaseHelper.get().getEdits().upgradeToSupportEditDates(db);
		}

		if(oldVersion < 9871 && oldVersion >= 8820)
		{
			DatabaseHelper.get().getMessages().upgradeDeletedConversationIndex(db);
		}
		
		if(oldVersion < 9874 && oldVersion >= 9750)
		{
			DatabaseHelper.get().getGroups().upgradeToRemovePrimaryKey(db);
		}

		if(oldVersion < 9875 && oldVersion >= 8400)
		{
			DatabaseHelper.get().getAttachments().upgradeAttachmentsByTimestampStatus(db);
		}

		if(oldVersion < 9883 && oldVersion >= 9721)
		{
			DatabaseHelper.get().getAwayMessages().upgradeToPatientDisclaimer(db);
		}
		if(oldVersion < 9883)
		{
			// A sync failure is caught so it cannot abort onUpgrade. An exception here would roll
			// back the whole upgrade, and it would be retried at the next open.
			try{
				SyncActions.syncNow(context);
			}
			catch(Throwable t)
			{
				PMDUtils.logError(t, "Error on SyncNow while upgrading to version 9.8.8.3");
			}
		}

		if(oldVersion < 9900)
		{
			DatabaseHelper.get().getPatients().upgradeToMessagingWithPatientsIndex(db);

		}

		if(oldVersion < 9940)
		{
			// Groups exist only from 9750 on. Older databases got the table from onCreate in the
			// 9750 block of this same call.
			if(oldVersion >= 9750)
				DatabaseHelper.get().getGroups().upgradeToContactPractice(db);

			DatabaseHelper.get().getPractices().onCreate(db);

		}

		if(oldVersion < 9962)
		{
			// check and see if we've really done the initial sync for users who did it before this is automagically
			final File initialSyncFile = context.getFileStreamPath("pMDInitSyncSuccess");

			// setInitialSyncComplete can throw IOException. It is logged, and the upgrade goes on
			// with the flag unset.
			if(initialSyncFile.exists())
			{
				try {
					DatabaseHelper.get().getSyncStatus().setInitialSyncComplete(context);
				} catch (IOException e) {
					PMDUtils.logError(e, "unable to set initial sync to true for pre-synced user");
				}
			}
		}

		if(oldVersion < 10100)
		{
			DatabaseHelper.get().getChargeGroupings().onCreate(db);
		}
		
		if(oldVersion < 10300)
		{   
			DatabaseHelper.get().getMessages().upgradeToSupportMetaMessages(db);
		}

		if(oldVersion < 10520) {
			DatabaseHelper.get().getPatientAttachments().upgradeToPatientAttachments(db);
			DatabaseHelper.get().getAttachmentTags().upgradeToPatientAttachments(db);
		}

		if(oldVersion < 10552) {
			DatabaseHelper.get().getModifiers().upgradeAddSoftDeleteBit(db);

		}
		
		if(oldVersion < 10553) {
			DatabaseHelper.get().getLocations().upgradeToPlaceOfService(db);
		}


	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		// WAL is turned on at every open, before the base class runs, so all later reads and
		// writes use it.
		db.enableWriteAheadLogging();

		super.onOpen(db);

	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		PMDUtils.logComment("Attempting to Create");

		dropAndRecreateAllTables(db);
	}

	public final void dropAndRecreateAllTables()
	{
		dropAndRecreateAllTables(getWritableDatabase());
	}
	/**
	 * All helpers are created in one transaction, so a partial set is never committed. If another
	 * thread is already recreating, this waits for it to finish and then returns without creating
	 * anything again.
	 */
	private void dropAndRecreateAllTables(SQLiteDatabase db)
	{
		// NOTE: Do not add initial seeding of data here. Keep this clean!
		
		if(tableRecreationLock.tryAcquireForRecreation())
		{
			db.beginTransaction();
	
			for (TableHelper helper : DatabaseHelper.get().getAllHelpers())
			{
				helper.onCreate(db);
			}
	
			/*
			 * We finished all our queries successfully without an unsuppressed exception. Allow this change to be permitted.
			 */
			db.setTransactionSuccessful();
	
			db.endTransaction();
			
			tableRecreationLock.onComplete();
		}
	}
	
	
	/**
	 * Lets one thread recreate tables at a time. Threads that arrive meanwhile block until it ends
	 * and then skip their own run.
	 */
	private static class RecreationLock
	{
		private final Object lock  = new Object();
		private boolean		  isRunning;
		
		boolean tryAcquireForRecreation()
		{
			synchronized(lock)
			{
				if(isRunning)
				{
					while(isRunning)
					{
						// Interrupts are swallowed and the wait resumes until the running thread
						// calls onComplete.
						try{lock.wait();} catch (Exception ex){}
					}

					// False tells the caller that another thread has just recreated the tables.
					return false;
				}
					
				isRunning = true;
				
				return true;
			}
		}
		
		void onComplete()
		{
			synchronized(lock)
			{
				isRunning = false;
				// Wakes every waiter. Each one sees isRunning false and returns false.
				lock.notifyAll();
			}
		}
	}
}
