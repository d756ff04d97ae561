/*
 * Sets up the diagnoses list. A helper built from a Context is preset with the DIAGNOSES data
 * type, its display title, the "other" entry and multi-select. A helper built from an Intent only
 * reads. It also stores an original id in the custom bundle next to the parent id.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

public class DiagnosesListIntentHelper extends DatabaseInsertableListIntentHelper<DiagnosesListIntentHelper> {

	/**
	 * Returned by getOriginalId when nothing was stored.
	 */
	public static final long ORIGINAL_ID_NONE = -1;
	public static final long PARENT_ID_NONE = -1;
	private static final String KEY_ORIGINAL_ID = "originalId";
	private static final String KEY_PARENT_ID = "parentId";

	protected DiagnosesListIntentHelper(Context context) {
		super(context);
		
		withDataType(DataType.DIAGNOSES);
		withTitle(DataType.DIAGNOSES.getUserDisplayString(context));
		withAllowOther();
		withMultiSelect();
	}
	
	protected DiagnosesListIntentHelper(Intent intent) {
		super(intent);
	}
	
	public DiagnosesListIntentHelper withOriginalId(long originalId) {
		getOrCreateCustomBundle().putLong(KEY_ORIGINAL_ID, originalId);
		return this;
	}
	
	public long getOriginalId() {
		return getOrCreateCustomBundle().getLong(KEY_ORIGINAL_ID, ORIGINAL_ID_NONE);
	}

	/**
	 * Reads the same "parentId" key as the parent class and returns -1 when it is absent. Like
	 * every custom-bundle read, it creates the bundle if missing.
	 */
	@Override
	public long getParentItemId() {
		return getOrCreateCustomBundle().getLong(KEY_PARENT_ID, PARENT_ID_NONE);
	}
}
