/*
 * Carries the state of a patient attachment background job as extras on a single internal
 * broadcast intent. The no-argument constructor starts a new intent with the worker-changed
 * action, and the sender chains with... calls, each of which writes one extra and returns the same
 * helper. The Intent constructor wraps an existing intent so its extras can be read through the
 * get... methods. Each key is a private constant, so only the matching get... method reads a value
 * written by a with... method. Missing extras read as false, 0 or null depending on type, so a
 * reader cannot tell an unset field from one set to that default.
 */
package com.fenrolio.android.util;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.data.AttachmentStatus;

import java.util.UUID;

public class PatientAttachmentWorkerChangedBroadcastIntentHelper
		extends
		InternalBroadcastIntentHelper<PatientAttachmentWorkerChangedBroadcastIntentHelper>
{
	/**
	 * Action string passed to the base class; receivers must filter on this same value.
	 */
	private static final String ACTION_WORKER_CHANGED = "fenroLio worker changed";
	/**
	 * Extra keys. Each is paired with one getter and one with... method, which must use the same
	 * constant and the same type, or the getter returns its default.
	 */
	private static final String EXTRA_IS_METADATA_FETCH = "fenroLio extra is metadata fetch";
	private static final String EXTRA_IS_METADATA_FETCH_IN_PROGRESS = "fenroLio extra is metadata fetch in-progress";
	private static final String EXTRA_IS_METADATA_FETCH_SUCCESSFUL = "fenroLio extra is metadata fetch successful";
	private static final String EXTRA_IS_DELETION = "fenroLio extra is deletion";
	private static final String EXTRA_PATIENT_ID = "fenroLio extra patient id";
	private static final String EXTRA_MAPPING_ID = "fenroLio extra mapping id";
	private static final String EXTRA_MAPPING_TYPE = "fenroLio extra mapping type";
	private static final String EXTRA_LOCAL_ID = "fenroLio extra local id";
	private static final String EXTRA_FILE_PATH = "fenroLio extra file path";
	private static final String EXTRA_FILE_NAME = "fenroLio extra file name";
	private static final String EXTRA_FILE_SIZE = "fenroLio extra file size";
	private static final String EXTRA_UPLOADED_TIME = "fenroLio extra uploaded time";
	private static final String EXTRA_STATUS = "fenroLio extra status";
	private static final String EXTRA_WORK_ID = "fenroLio extra work id";
	private static final String EXTRA_ATTACHMENT_SERVER_ID = "fenroLio extra server id";
	private static final String EXTRA_WORKER_RUN_ATTEMPT_COUNT = "fenroLio extra worker run attempt count";

	/**
	 * Wraps an already built intent so that its extras can be read through the getters.
	 */
	protected PatientAttachmentWorkerChangedBroadcastIntentHelper(final Intent intent)
	{
		super(intent);
	}

	/**
	 * Starts a fresh broadcast that carries the worker-changed action and no extras.
	 */
	protected PatientAttachmentWorkerChangedBroadcastIntentHelper()
	{
		super(ACTION_WORKER_CHANGED);
	}

	/**
	 * The metadata flags default to false when absent, so a broadcast that never set them reads as
	 * not a metadata fetch, not in progress and not successful.
	 */
	public boolean getIsMetadataFetch()
	{
		return getIntent().getBooleanExtra(EXTRA_IS_METADATA_FETCH, false);
	}

	/**
	 * Writes onto the wrapped intent and returns this so calls can chain, as in
	 * withPatientId(7).withIsDeletion(true). A later call with the same key overwrites the earlier
	 * value.
	 */
	public PatientAttachmentWorkerChangedBroadcastIntentHelper withIsMetadataFetch(final boolean isMetadataFetch)
	{
		getIntent().putExtra(EXTRA_IS_METADATA_FETCH, isMetadataFetch);
		return this;
	}

	public boolean getIsMetadataFetchInProgress()
	{
		return getIntent().getBooleanExtra(EXTRA_IS_METADATA_FETCH_IN_PROGRESS, false);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withIsMetadataFetchInProgress(final boolean isMetadataFetchInProgress)
	{
		getIntent().putExtra(EXTRA_IS_METADATA_FETCH_IN_PROGRESS, isMetadataFetchInProgress);
		return this;
	}

	public boolean getIsMetadataFetchSuccessful()
	{
		return getIntent().getBooleanExtra(EXTRA_IS_METADATA_FETCH_SUCCESSFUL, false);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withIsMetadataFetchSuccessful(final boolean isMetadataFetchSuccessful)
	{
		getIntent().putExtra(EXTRA_IS_METADATA_FETCH_SUCCESSFUL, isMetadataFetchSuccessful);
		return this;
	}

	public boolean getIsDeletion()
	{
		return getIntent().getBooleanExtra(EXTRA_IS_DELETION, false);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withIsDeletion(final boolean isDeletion)
	{
		getIntent().putExtra(EXTRA_IS_DELETION, isDeletion);
		return this;
	}

	/**
	 * Returns 0 when the extra is absent, the same value as an explicitly written 0.
	 */
	public long getPatientId()
	{
		return getIntent().getLongExtra(EXTRA_PATIENT_ID, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withPatientId(final long patientId)
	{
		getIntent().putExtra(EXTRA_PATIENT_ID, patientId);
		return this;
	}

	public long getMappingId()
	{
		return getIntent().getLongExtra(EXTRA_MAPPING_ID, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withMappingId(final long mappingId)
	{
		getIntent().putExtra(EXTRA_MAPPING_ID, mappingId);
		return this;
	}

	/**
	 * Stored and read as a long; if the value were written under another numeric type, this method
	 * would return 0.
	 */
	public long getMappingType()
	{
		return getIntent().getLongExtra(EXTRA_MAPPING_TYPE, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withMappingType(final long mappingType)
	{
		getIntent().putExtra(EXTRA_MAPPING_TYPE, mappingType);
		return this;
	}

	public long getLocalId()
	{
		return getIntent().getLongExtra(EXTRA_LOCAL_ID, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withLocalId(final long localId)
	{
		getIntent().putExtra(EXTRA_LOCAL_ID, localId);
		return this;
	}

	/**
	 * Returns null when no file path was set, because the string getters have no default.
	 */
	public String getFilepath()
	{
		return getIntent().getStringExtra(EXTRA_FILE_PATH);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withFilepath(final String filepath)
	{
		getIntent().putExtra(EXTRA_FILE_PATH, filepath);
		return this;
	}

	public String getFilename()
	{
		return getIntent().getStringExtra(EXTRA_FILE_NAME);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withFilename(final String filename)
	{
		getIntent().putExtra(EXTRA_FILE_NAME, filename);
		return this;
	}

	/**
	 * Returns the file size as written by withFilesize, or 0 when it is absent.
	 */
	public long getFilesize()
	{
		return getIntent().getLongExtra(EXTRA_FILE_SIZE, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withFilesize(final long filesize)
	{
		getIntent().putExtra(EXTRA_FILE_SIZE, filesize);
		return this;
	}

	public long getUploadedTime()
	{
		return getIntent().getLongExtra(EXTRA_UPLOADED_TIME, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withUploadedTime(final long uploadedTime)
	{
		getIntent().putExtra(EXTRA_UPLOADED_TIME, uploadedTime);
		return this;
	}

	/**
	 * Read back as a Serializable and cast to the enum; returns null when the status was never
	 * set.
	 */
	public AttachmentStatus getStatus()
	{
		return (AttachmentStatus)getIntent().getSerializableExtra(EXTRA_STATUS);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withStatus(final AttachmentStatus status)
	{
		getIntent().putExtra(EXTRA_STATUS, status);
		return this;
	}

	/**
	 * The work id is also stored as a Serializable and comes back as null when unset.
	 */
	public UUID getWorkId()
	{
		return (UUID)getIntent().getSerializableExtra(EXTRA_WORK_ID);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withWorkId(final UUID workId)
	{
		getIntent().putExtra(EXTRA_WORK_ID, workId);
		return this;
	}

	public long getAttachmentServerId()
	{
		return getIntent().getLongExtra(EXTRA_ATTACHMENT_SERVER_ID, 0l);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withAttachmentServerId(final long attachmentServerId)
	{
		getIntent().putExtra(EXTRA_ATTACHMENT_SERVER_ID, attachmentServerId);
		return this;
	}

	/**
	 * Read as an int with a default of 0, so an explicit count of 0 and a missing count cannot be
	 * told apart.
	 */
	public int getWorkerRunAttemptCount()
	{
		return getIntent().getIntExtra(EXTRA_WORKER_RUN_ATTEMPT_COUNT, 0);
	}

	public PatientAttachmentWorkerChangedBroadcastIntentHelper withWorkerRunAttemptCount(final int workerRunAttemptCount)
	{
		getIntent().putExtra(EXTRA_WORKER_RUN_ATTEMPT_COUNT, workerRunAttemptCount);
		return this;
	}
}
