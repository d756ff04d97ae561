package com.fenrolio.android.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;

import com.fenrolio.android.R;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.BadUsernamePasswordException;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.ConnectionException;
import com.fenrolio.android.sync.ConnectionResponse;
import com.fenrolio.android.sync.DataPipe;
import com.fenrolio.android.sync.DatabaseException;
import com.fenrolio.android.sync.DeviceNotEligibleException;
import com.fenrolio.android.sync.IncrementalSyncJsonResponse;
import com.fenrolio.android.sync.MissingTelephonyIdException;
import com.fenrolio.android.sync.QuestionAnswerAck;
import com.fenrolio.android.sync.StreamException;
import com.fenrolio.android.sync.SyncException;
import com.fenrolio.android.sync.SyncRequest;
import com.fenrolio.android.sync.SyncState;
import com.fenrolio.android.sync.TooManyRequestsException;
import com.fenrolio.android.sync.UnauthorizedDeviceException;
import com.fenrolio.android.sync.broadcasts.SyncBroadcastUtils;
import com.fenrolio.android.sync.broadcasts.SyncProgressBroadcastIntentHelper;
import com.fenrolio.android.util.PmdPasswordHash;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PMDSyncUtils {

	private static final String LOG_TAG = "PMDSyncUtils";

	public enum ActionID {
		START_INITIAL_SYNC,
		START_INCREMENTAL_SYNC,
		START_QUIET_FETCH_ONLY_SYNC
	}

	// Object to lock on to ensure that only one sync happens at a time
	public static final Object oneSyncAtATime = new Object();

	// Whether the sync currently being performed is an initial sync.
	public static boolean isInitialSync = false;

	/**
	 * The field is read once, so the null check and getAction use the same request.
	 */
	public static boolean isInitialSyncing() {
		SyncRequest request = currentSyncRequest;
		return (request != null && request.getAction() == ActionID.START_INITIAL_SYNC);
	}
	
	private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), LOG_TAG);

	private static SyncRequest currentSyncRequest = null;

	
	// This is the timestamp at which this sync started; it does not change if more comes or goes from the server.
	private long startTime;
	
	// This flag indicates that we should steal the device ID even if it doesn't match what our local database says.
	private boolean allowDeviceOverride; 

	// The username and password are needed to do a sync.
	private String username;
	private String password;

	// Was the current sync triggered from a text message or push notification?
	private boolean isOtpTriggeredSync;
	// The user info object allows us to get the device ID and authorization token.
	private static UserInfo userInfo;
	
	public static final int PHASE_CONNECTING = 1;
	public static final int PHASE_SAVING = 2;
	@Retention(RetentionPolicy.SOURCE)
	public @interface SyncPhase {}
	
	private static int currentPhase = PHASE_CONNECTING;

	public static final String SYNC_ACTION_REGISTER = "initSyncRegister";
	public static final String SYNC_ACTION_CLIENT_CHANGES = "clientChanges";
	public static final String SYNC_ACTION_GET_SERVER_CHANGES = "getServerChanges";
	/**
	 * These values must stay above zero. The retry loop treats a positive value as "run this
	 * action again".
	 */
	public static final int ACTION_REGISTER_DEVICE = 7;
	public static final int ACTION_GET_SERVER_CHANGES_IF_PRESENT = 2;
	public static final int ACTION_SEND_LOCAL_CHANGES_IF_PRESENT = 3;

	public boolean wasSuccessful = false; 
	private static int totalNumRecordsStored = 0;
	
	private final HashSet<Integer> dataTypesDownloaded = new HashSet<Integer>(8); 

	private boolean isKilled = false;
	
	private static String eligibilityWarnings;
	
	public boolean wasSkippedDueToOngoingSync = false;
	
	private static final int INITIAL_SYNC_MAX_RECORDS_OF_EACH_TYPE_PER_REQUEST = 5000;
	private static final int INCREMENTAL_SYNC_MAX_RECORDS_OF_EACH_TYPE_PER_REQUEST = 250;
	
	// It's never OK to have a last sync time more than thirty minutes in the future.
	private static final long MILLISECONDS_ACCEPTED_FOR_FUTURE_SYNC_TIME = 1800000L;

	/**
	 * Plans the actions for the given sync request and performs them one after another,
	 * retrying or stopping when an action fails.
	 */
	public final void prepareActionsForSync(final SyncRequest syncRequest, final Context context) {
		// The lock is held for the whole sync, network requests included, so a second caller
		// blocks until this sync ends.
		synchronized (oneSyncAtATime) {
			try {
			allowDeviceOverride = syncRequest.allowDeviceOverride();
			username = syncRequest.getUsername();
			password = syncRequest.getPassword();
			isOtpTriggeredSync = syncRequest.isOtpTriggeredSync();
			currentSyncRequest = syncRequest;
			List<Integer> actions = new ArrayList<>();
			ActionID sync = syncRequest.getAction();
			Singletons.getLogger().info(LOG_TAG, "Starting sync: " + sync.name());

			switch (sync) {
				case START_INITIAL_SYNC:
					boolean alreadyCompleteInitialSync = DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(context);
					if (alreadyCompleteInitialSync) {
						PMDUtils.logComment("Not doing initial sync actions because initial sync was already completed.");
						return;
					} else {
						PMDUtils.logComment("Dropping all existing tables.");
						// An initial sync starts from empty tables, before the device is
						// registered.
						DatabaseAdapter.get(context).dropAndRecreateAllTables();

						isInitialSync = true;
						PMDUtils.logComment("Starting initial sync!");
						Singletons.getVersionTracker().onInitialSync();
						actions.add(PMDSyncUtils.ACTION_REGISTER_DEVICE);
					}
					// Initial sync does two rounds of fetching server changes.
					// Each round goes until the server says "no more to send".
					actions.add(PMDSyncUtils.ACTION_GET_SERVER_CHANGES_IF_PRESENT);
					// Two separate entries. Each runs its own retry loop until the server says
					// there is nothing more.
					actions.add(PMDSyncUtils.ACTION_GET_SERVER_CHANGES_IF_PRESENT);
					break;
				case START_INCREMENTAL_SYNC:
				case START_QUIET_FETCH_ONLY_SYNC:
					// If the most recent sync started after this request was queued, skip this sync.
					long recentSyncTime = DatabaseHelper.get().getSyncStatus().getMostRecentSyncStartTime(context);

					if (recentSyncTime > System.currentTimeMillis()) {
						PMDUtils.logError(new Error(), "Most recent sync start time " + recentSyncTime + " is in the future. Time now: " + System.currentTimeMillis());
					}

					// A last sync time too far in the future is not trusted.
					if (recentSyncTime < (System.currentTimeMillis() + MILLISECONDS_ACCEPTED_FOR_FUTURE_SYNC_TIME) &&
						 		syncRequest.getTimeOfRequest() < recentSyncTime) {
						wasSkippedDueToOngoingSync = true;
						PMDUtils.logComment("Skipping incremental sync request, because it was queued before the last sync started.");
						return;
					}

					isInitialSync = false;
					userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(context);

					if (userInfo == null) {
						broadcastErrorID(context, R.string.no_username_password, false, false, true, isInitialSync, false, false);
						PMDUtils.logComment("Unable to retrieve device ID and auth token to perform sync.");
						return;
					}

					// Recorded before any action runs, so any request queued before this moment is
					// skipped by the check above.
					DatabaseHelper.get().getSyncStatus().setIncrementalSyncStartTime(context);

					// Quiet fetch-only syncs don't upload local changes.
					if (sync == ActionID.START_INCREMENTAL_SYNC) {
						// Uploading is queued before fetching, so local changes reach the server
						// first.
						actions.add(PMDSyncUtils.ACTION_SEND_LOCAL_CHANGES_IF_PRESENT);
					}


					actions.add(PMDSyncUtils.ACTION_GET_SERVER_CHANGES_IF_PRESENT);


					break;

				default:
					PMDUtils.logComment("Unknown sync request: " + sync);
					return; // must break out
			}
			
			// Start timing how long our sync takes.
			isKilled = false;
			startTime = System.currentTimeMillis();

			Singletons.getLogger().debug(LOG_TAG, "Syncing with " + actions.size() + " actions to perform");

			// The kill flag is checked between actions. During a fetch it is also checked between
			// data types.
			for (int x = 0 ; x < actions.size() && !isKilled ; x++ ) {
				int action = actions.get(x);
				int retryTimesRemaining = 0;
				do {
					try {
						// Quiet fetch-only syncs send no progress broadcast before the request.
						retryTimesRemaining = doAction(action, sync != ActionID.START_QUIET_FETCH_ONLY_SYNC, context);
					} catch (StreamException e) {
						broadcastErrorID(context, R.string.sync_stream_error, true, false, false, isInitialSync,false, false);
						// Any positive value repeats the do-while, and every ACTION_ constant is
						// positive, so this retries the same action. The loop always calls
						// doAction with the same action; the returned value only decides whether
						// to repeat.
						retryTimesRemaining = action;
						PMDUtils.logError(e, "Stream error; Retrying action " + retryTimesRemaining);
					} catch (ConnectionException e) {
						PMDUtils.logComment("Connection error during sync: " + e.getClass() + " ('" + e.getMessage() + "')");
						// willRetry matches what happens next: only an initial sync retries after
						// a connection error.
						broadcastErrorID(context, PMDUtils.getSpecificErrorMessageBasedOnNetworkState(context, false), isInitialSync, false, false, isInitialSync,false, false);
						wasSuccessful = false; 
						// An incremental sync gives up here.
						if (!isInitialSync) {
							return;
						} else {
							// For an initial sync, the action is retried.
							retryTimesRemaining = action;
						}
					} catch (DatabaseException e) {
						broadcastErrorID(context, R.string.sync_database_fatal_error, false, false, true, isInitialSync, false, false);
						// Skip to the root cause, so we can see if it's a SQLiteLockedException!
						Throwable root = e;
						while (root.getCause() != null) { root = root.getCause(); };
						if (root instanceof SQLiteDatabaseLockedException) {
							PMDUtils.logError(e, "Database deadlock during action " + action);
						} else if (root instanceof SocketTimeoutException) {
							PMDUtils.logError(e, "Socket timeout during " + action + ". Might be indication of failed registration of device on server.");
						} else {
							PMDUtils.logError(root, "Database error during action " + action);
						}
						return;
					} catch (BadUsernamePasswordException e) {
						broadcastErrorID(context, isInitialSync ? R.string.bad_username_password : R.string.password_changed, false, false, true, isInitialSync, true, false);
						PMDUtils.logComment("Invalid username or password during action " + action);
						return;
					} catch (UnauthorizedDeviceException e) {
						// With userInfo cleared, the next doAction builds the hash from the plain
						// password instead.
						userInfo = null;
						broadcastErrorID(context, R.string.unauthorized_device, false, true, true, isInitialSync, false, false);
						PMDUtils.logComment("Device ID not authorized during action " + action);
						return;
					} catch (DeviceNotEligibleException e) {
						// TODO: Is this what we want the message to be?
						broadcastErrorMessage(context, e.getEligibilityErrors(), false, false, false, isInitialSync, false, false);
						PMDUtils.logError(e, "Device not eligible because this user needs features we don't support yet. (During action " + action + ").");
						return;
					} catch (TooManyRequestsException e) {
						broadcastErrorID(context, R.string.too_many_requests, false, false, true, isInitialSync, false, true);
						PMDUtils.logError(e, "Too many requests have been attempted");
						return;
					} catch (Exception e) {
						broadcastErrorMessage(context, "Error: " + e.getClass().getName(), false, false, false, isInitialSync, false, false);
						PMDUtils.logError(e, "Unknown error '" + e.getClass().getName() + "' during action " + action);
						return;
					}
				} while (retryTimesRemaining > 0 && !isKilled);
			}

			// Reached only when no handler returned early.
			wasSuccessful = !isKilled;

			currentSyncRequest = null;
			PMDUtils.logComment("SyncFetchIntentService finished its work in " + (System.currentTimeMillis() - startTime) + "ms");
			// The contact cache is refreshed on the database thread, so this thread does not wait
			// for it.
			Threading.runDatabaseWork(() -> {
				Singletons.getLogger().debug(LOG_TAG, "Refreshing contact cache post-sync");
				DatabaseHelper.get().getContacts().refreshCacheIfNeeded(context);
				Singletons.getLogger().debug(LOG_TAG, "Contact cache refresh completed");
			});
			} finally {
				currentSyncRequest = null;
			}
		}
	}
	
	/** Performs the sync action specified.
	 * 
	 * @param action One of the ACTION_ constants.
	 * @param showProgress Should a progress broadcast be sent before the server request?
	 * @return the action to perform again right afterwards, or -1 if there is nothing more to do for this action. */
	private final int doAction(final int action, final boolean showProgress, final Context appContext) throws DatabaseException, StreamException, ConnectionException, SyncException, UnauthorizedDeviceException, BadUsernamePasswordException, MissingTelephonyIdException, DeviceNotEligibleException, TooManyRequestsException {
		// @throws lets the exception types pass to prepareActionsForSync, which chooses to retry
		// or stop for each one.
		byte[] localChanges = null;

		String dbgAction = "";

		switch (action) {
		case ACTION_SEND_LOCAL_CHANGES_IF_PRESENT:
			Singletons.getLogger().info(LOG_TAG, "Performing action: " + SYNC_ACTION_CLIENT_CHANGES);
			dbgAction = SYNC_ACTION_CLIENT_CHANGES;
			
			List<LocalChange> allPendingChanges = DatabaseHelper.get().getLocalChanges().getAllPendingChangesSorted(appContext);
			
			// With nothing to upload, no request is made and the action is not repeated.
			if (allPendingChanges == null || allPendingChanges.isEmpty()) {
				return -1;
			}
			
			// Concatenate all the blobs
			ByteArrayOutputStream dataConcatenatorStream = new ByteArrayOutputStream();
			DataOutputStream dataConcatenator = new DataOutputStream(dataConcatenatorStream);
			
			for (LocalChange lc : allPendingChanges) {
				try {
					// Each change is written as a 4-byte sync version, its raw data bytes, then
					// its 8-byte ID.
					dataConcatenator.writeInt(lc.getSyncVersion());
					dataConcatenator.write(lc.getData());
					dataConcatenator.writeLong(lc.getId());				// Writes a long (8 bytes)
				} catch (Throwable t) {
					PMDUtils.logError(t, "Failed to write locally-stored bytes to the stream while uploading local changes to the server.");

					// Ensure that the bytes that are always in an invalid format are removed
					DatabaseHelper.get().getLocalChanges().deleteLocalChange(lc.getId(), appContext);
				}	
			}
			
			localChanges = dataConcatenatorStream.toByteArray();
			break;
		case ACTION_GET_SERVER_CHANGES_IF_PRESENT:
			Singletons.getLogger().info(LOG_TAG, "Performing action: " + SYNC_ACTION_GET_SERVER_CHANGES);
			dbgAction = SYNC_ACTION_GET_SERVER_CHANGES;
			
			// The data types applied in earlier rounds are sent back to the server with this
			// request. The pending set is cleared once the server has accepted the request.
			if (SyncState.isAnyServerChangesProcessed()) {
				try {
					localChanges = SyncState.writeServerChangesProcessed();
				} catch (IOException e) {
					throw new StreamException(e);
				}
			}
			else {
				localChanges = null;
			}
			break;
		case ACTION_REGISTER_DEVICE:
			Singletons.getLogger().info(LOG_TAG, "Performing action: " + SYNC_ACTION_REGISTER);
			dbgAction = SYNC_ACTION_REGISTER;
			
			// Registration is only valid during an initial sync; otherwise the sync stops.
			if (!isInitialSync) {
				throw new SyncException("Not doing REGISTER action because this is not an initial sync.");
			}

			localChanges = null;
			break;
		default:
			PMDUtils.logComment("Unknown sync action: " + action);
			return -1;
		}

		long deviceId = LoginUtils.getServerDeviceId(appContext);
		String passwordHash;
		try {
			// Before registration there is no UserInfo, so the hash is built from the plain
			// password and the current device ID.
			passwordHash = userInfo != null ? userInfo.getPasswordHash(appContext).toString() : new PmdPasswordHash(password, deviceId).toString();
		} catch (EncryptionException | GeneralSecurityException e) {
			throw new DatabaseException("Error trying to decrypt the password hash from the UserInfo object - needed for incremental sync.", e);
		}

		// The phase is static, so progress broadcasts always report the phase of the latest
		// request.
		currentPhase = PHASE_CONNECTING;
		
		if (showProgress) {
			broadcastProgress(appContext);
		}

		ConnectionResponse responseFromServer;
		Singletons.getLogger().debug(LOG_TAG, "Performing server request...");
		// An initial sync asks for up to 5000 records of each type per request; an incremental
		// sync asks for 250.
		responseFromServer = Connection.doRequest(dbgAction, username, password, deviceId, passwordHash, allowDeviceOverride, localChanges, appContext,
				isInitialSync ? INITIAL_SYNC_MAX_RECORDS_OF_EACH_TYPE_PER_REQUEST : INCREMENTAL_SYNC_MAX_RECORDS_OF_EACH_TYPE_PER_REQUEST, isInitialSync, isOtpTriggeredSync, "PMDSyncUtils.doAction");
		Singletons.getLogger().debug(LOG_TAG, "Server request complete");

		// Process the response from the server.
		if (responseFromServer == null) {
			throw new SyncException("Somehow the result from our sync request was null!  This should never happen.");
		}
		

		// Eligibility errors are checked before the HTTP status, so they take priority even when
		// the request failed.
		if (!org.apache.commons.lang.StringUtils.isBlank(responseFromServer.getEligibilityErrors())) {
			throw new DeviceNotEligibleException(responseFromServer.getEligibilityErrors());
		}
		// Failure order: unauthorized device, then too many requests, then bad credentials.
		// Anything else becomes a ConnectionException, which an initial sync retries.
		if (!responseFromServer.isHttpSuccess()) {
			if (responseFromServer.isDeviceUnauthorized()) {
				throw new UnauthorizedDeviceException();
			} else if (responseFromServer.isTooManyRequests()) {
				throw new TooManyRequestsException();
			} else if (responseFromServer.isBadUsernamePassword()) {
				throw new BadUsernamePasswordException();
			}
			
			throw new ConnectionException("HTTP error " + responseFromServer.getHttpCode());
		}

		eligibilityWarnings = responseFromServer.getEligibilityWarnings();
		// From here the response is being stored rather than fetched.
		currentPhase = PHASE_SAVING;

		broadcastProgress(appContext);

		// What kind of action was this?  Act accordingly.
		switch (action) {
		case ACTION_GET_SERVER_CHANGES_IF_PRESENT:
			Singletons.getLogger().info(LOG_TAG, "Processing server changes");
			if (localChanges != null) {
				SyncState.sentAllAppliedChangesToServer();
			}
			
			DataInputStream inStream = responseFromServer.getDataInputStream(); 

			try {
				Singletons.getLogger().verbose(LOG_TAG, "Have " + inStream.available() + " bytes of changes available");

				// The result from one data type's pipe is handed to the next type's pipe.
				DataPipe.HandleRecordsResult previousRecordIds = null;
				// Each block starts with a 4-byte data type. The DataPipe consumes the records
				// that follow it.
				while (inStream.available() > 0) {
					if (isKilled) { return -1; }
					int dataType = inStream.readInt();
					// Ready to handle it!
					DataPipe dataTypePipe = new DataPipe(dataType, appContext, isInitialSync);

					try {
						previousRecordIds = dataTypePipe.handleAllRecordsFromServer(inStream, appContext, this, previousRecordIds);
					} catch (StreamException e) {
						// A stream failure after the sync was killed ends this action instead of
						// triggering a retry.
						if (!isKilled) { 
							throw e; 
						} else {
							return -1;
						}
					}
					// We did all the changes that will be sent of this type for this sync!  One data type at a time!
					SyncState.appliedServerChanges(dataType);

					Singletons.getLogger().verbose(LOG_TAG, "Completed changes for data type: " + dataType);
				}
			} catch (IOException e) {
				throw new StreamException(e);
			} catch (EncryptionException e) {
				throw new DatabaseException(e);
			} catch (SQLiteException e) {
				throw new DatabaseException(e);
			} finally {
				try {
					if (inStream != null) inStream.close(); 
				} catch (IOException e) {}
			}
			
			// Should we do this action again?
			int newAction = -1;
			
			// An initial sync keeps fetching while the server says there is more. An incremental
			// sync stops fetching as soon as local changes are waiting.
			if (responseFromServer.isKeepSyncing()) {
				// Always keep syncing for initial sync; otherwise only while there are no local changes waiting.
				if (isInitialSync || !hasLocalChanges(appContext)) {
					Singletons.getLogger().debug(LOG_TAG, "Keep downloading server changes...");
					newAction = ACTION_GET_SERVER_CHANGES_IF_PRESENT; 
				} 
			}

			broadcastMoreToSync(appContext, isInitialSync, responseFromServer.isKeepSyncing(), responseFromServer.getUpgradeUrl(), responseFromServer.isUpgradeMandatory(), responseFromServer.getUpgradeVersionName(), responseFromServer.getNewFeatureUrl());
			
			// The end time is updated after every fetch round, so it reflects the last completed
			// round.
			DatabaseHelper.get().getSyncStatus().setIncrementalSyncEndTime(true, appContext);
			Singletons.getLogger().info(LOG_TAG, "Completed sync action: " + dbgAction);
			// Returns here, so the end-of-method bookkeeping below never runs twice for this
			// action.
			return newAction;
			
		case ACTION_SEND_LOCAL_CHANGES_IF_PRESENT:
			DataInputStream streamFromServer = responseFromServer.getDataInputStream();
			
			// Get the list of ID numbers they processed so we can delete them from our local database.
			try {
				String jsonLine = PMDUtils.readServerBytes(streamFromServer);
				
				IncrementalSyncJsonResponse responseObject = PMDUtils.getJSONParser().fromJson(jsonLine, IncrementalSyncJsonResponse.class);
				
				Singletons.getLogger().info(LOG_TAG, "Processing local change response");
				
				// What local changes did the server accept?
				for (long localId: responseObject.clientChangeIdsReceived) {
					DatabaseHelper.get().getLocalChanges().deleteLocalChange(localId, appContext);
				}
				Singletons.getLogger().verbose(LOG_TAG, "Processed " + responseObject.clientChangeIdsReceived.size() + " change IDs");
				
				// If we created new questions, what are their "update" dates?
				for (QuestionAnswerAck info : responseObject.questionAnswerAcks) {
					// Each acknowledgement is matched to the question by its local ID.
					Question questionCreated = DatabaseHelper.get().getQuestions().getByLocalId(appContext, info.getClientQuestionAnswerId());
					
					// Set the updated time from the server's timestamp.
					questionCreated.setUpdatedTimeServerTimestamp(info.getServerUpdateTimestamp());
					
					// We need to know who created this record.
					questionCreated.setUpdatedByPersonString(responseObject.updatedBy);
					
					DatabaseHelper.get().getQuestions().updateQuestionAndBroadcast(questionCreated, appContext);
				}
				Singletons.getLogger().verbose(LOG_TAG, "Processed " + responseObject.questionAnswerAcks.size() + " question answers");

				// Update each new visit ID.
				for (Long newVisitId : responseObject.newVisitIdTimestamps.keySet()) {
					Long newVisitIdTimestamp = responseObject.newVisitIdTimestamps.get(newVisitId);
					
					DatabaseHelper.get().getVisits().getBulkInserter(appContext).updateSingleVisitTimestampById(newVisitId, newVisitIdTimestamp);
				}
				Singletons.getLogger().verbose(LOG_TAG, "Processed " + responseObject.newVisitIdTimestamps.size() + " visit timestamps");
				
			} catch (Exception e) {
				// TODO: Is sync exception the right kind of exception?
				SyncException se = new SyncException("Could not read list of changes received from server after uploading local changes.", e);
				PMDUtils.logError(se, se.getMessage());
				throw se;
			}
			
			break;
			
		case ACTION_REGISTER_DEVICE:
			// The device ID is only read after the server reports it is ready.
			if (!responseFromServer.isServerReadyForSync()) {
				throw new ConnectionException("Server not ready for sync");
			}

			long newDeviceId = responseFromServer.getNewDeviceId();
			// An invalid ID is only logged; it is still stored below.
			if (newDeviceId <= 0) {
				PMDUtils.logWarning(new IllegalStateException("Found an invalid device ID during registration"), "Found an invalid device ID during registration");
			}

			try {
				// This is the only place where the device ID gets stored, so an invalid value would end up here.
				Singletons.getLogger().info(LOG_TAG, "Registered device, inserting UserInfo");
				userInfo = new UserInfo(username, new PmdPasswordHash(password, newDeviceId), newDeviceId, appContext);
				// This is where a new device ID is persisted, together with the password hash
				// derived from it.
				DatabaseHelper.get().getUserInfo().getBulkInserter(appContext).insertSingleRecord(userInfo);
			} catch (EncryptionException e) {
				throw new DatabaseException("Could not encrypt UserInfo for storage in the database.", e);
			} catch (GeneralSecurityException e) {
				throw new DatabaseException("Could not hash UserInfo for storage in the database.", e);
			}
			// The hash now lives in userInfo, so later requests in this sync use it instead of the
			// plain password.
			password = null;

			// Refresh progress now that a device has been created
			broadcastProgress(appContext);

			break;
		default:
			PMDUtils.logComment("Unknown sync action: " + action);
			return -1;
		}

		// Sync action complete
		DatabaseHelper.get().getSyncStatus().setIncrementalSyncEndTime(true, appContext);
		Singletons.getLogger().info(LOG_TAG, "Completed sync action: " + dbgAction);
		return -1;
	}

	public final void broadcastErrorID(final Context appContext, final int errorMessageResourceId, 
			final boolean willRetry, final boolean isBecauseOfDeviceIdMismatch, final boolean displayError, final boolean isInitialSync, final boolean isBecauseOfPasswordMismatch, final boolean isBecauseOfTooManyRequests) {
		
		// The resource ID is resolved to text in the given context before broadcasting.
		broadcastErrorMessage(appContext, appContext.getText(errorMessageResourceId), willRetry, isBecauseOfDeviceIdMismatch, displayError, isInitialSync, isBecauseOfPasswordMismatch, isBecauseOfTooManyRequests);
	}
	
	/** Sends a broadcast indicating the current sync progress to the given context, unless it is not initial sync. */
	public final static void broadcastProgress(Context appContext) {
		// No-op outside an initial sync. Reads the static phase, record count, device ID and
		// warnings.
		if (isInitialSync) {
			SyncProgressBroadcastIntentHelper helper = SyncBroadcastUtils.newSyncProgressBroadcast();
			helper.withTotalRecordsDownloaded(PMDSyncUtils.getTotalNumRecordsStored())
				.withNewPhase(currentPhase)
				.withHasDeviceId(userInfo != null && userInfo.getDeviceId() > 0)
				.withEligibilityWarnings(eligibilityWarnings)
			.sendBroadcast(appContext);
		}
	}
	
	private final static void broadcastMoreToSync(final Context appContext, final boolean isInitialSync, boolean moreToSync,
			final String upgradeUrl, final boolean upgradeMandatory, final String upgradedVersionName, final String newFeatureUrl) {
		
		SyncBroadcastUtils.newMoreToSyncBroadcast()
			.withIsInitialSync(isInitialSync)
			.withIsMoreToSync(moreToSync)
			.withUpgradeUrl(upgradeUrl)
			.withIsUpgradeMandatory(upgradeMandatory)
			.withUpgradeName(upgradedVersionName)
			.withNewFeatureUrl(newFeatureUrl)
			.sendBroadcast(appContext);
	}
	
	private final void broadcastErrorMessage(final Context appContext, final CharSequence errorMessage, final boolean willRetry, final boolean isBecauseOfDeviceIdMismatch, final boolean displayError, final boolean isInitialSync, final boolean isBecauseOfPasswordMismatch, final boolean isBecauseOfTooManyRequests) {

		SyncBroadcastUtils.newSyncErrorBroadcast()
			.withErrorMessage(errorMessage.toString())
			.withWillRetry(willRetry)
			.withIsBecauseOfDeviceIdMismatch(isBecauseOfDeviceIdMismatch)
			.withIsBecauseOfPasswordMismatch(isBecauseOfPasswordMismatch)
			.withDuration((System.currentTimeMillis() - startTime))
			.withDataTypesList(dataTypesDownloaded)
			.withDisplayError(displayError)
			.withIsInitialSync(isInitialSync)
			.withIsBecauseOfTooManyRequests(isBecauseOfTooManyRequests)
		.sendBroadcast(appContext);
	}
	
	/**
	 * Returns whether this sync has been signaled to stop.
	 */
	public final boolean isKilled() {
		return isKilled;
	}

	public void setIsKilled(boolean kill) {
		this.isKilled = kill;
	}
	
	/**
	 * Types accumulate across the whole sync and are reported in error and stop broadcasts.
	 */
	public final void addDataTypesDownloaded(final Set<Integer> newDataTypes) {
		dataTypesDownloaded.addAll(newDataTypes);
	}
	
	public final void addDataTypeDownloaded(final Integer newDataType) {
		dataTypesDownloaded.add(newDataType);
	}

	public final void broadcastSyncStopped(final Context appContext) {
		SyncBroadcastUtils.newSyncStoppedBroadcast()
			.withWasSuccessful(wasSuccessful)
			.withDuration((System.currentTimeMillis() - startTime))
			.withDataTypesList(dataTypesDownloaded)
		.sendBroadcast(appContext);
	}
	
	/** Static method so callers don't need to hold a reference to the running sync. */
	public static final void incrementTotalNumRecordsStored() {
		// Only incremented in this class, so the total spans every sync in the process.
		totalNumRecordsStored++;
	}
	
	public static final int getTotalNumRecordsStored() {
		return totalNumRecordsStored;
	}

	/**
	 * Same query as the upload action; true only for a non-empty list.
	 */
	private static boolean hasLocalChanges(Context context) {
		List<LocalChange> allPendingChanges = DatabaseHelper.get().getLocalChanges().getAllPendingChangesSorted(context);
		return (allPendingChanges != null && !allPendingChanges.isEmpty());
	}
}
