/*
 * Reads and writes the result values of a searchable list screen as extras on one wrapped Intent,
 * which the IntentHelper base supplies through getIntent(). Each value has a pair of methods. A
 * with-method puts the extra under a fixed string key and returns this, so calls can be chained. A
 * get-method reads the same key back. Primitive getters fall back to 0 or false when the extra is
 * absent, so an unset value cannot be told apart from a stored zero or false. Object getters
 * return null instead.
 */
package com.fenrolio.android;

import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.common.intenthelpers.IntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains inbound parameters for a given Intent.
 */
public class SearchableListScreenResultIntentHelper extends IntentHelper<SearchableListScreenResultIntentHelper> {

	/**
	 * Wraps an existing Intent, such as one delivered back as a result, so its extras can be read.
	 */
	protected SearchableListScreenResultIntentHelper(Intent intent) {
		super(intent);
	}

	/**
	 * Starts from whatever Intent the no-argument base constructor provides, for building a result
	 * before it is sent.
	 */
	protected SearchableListScreenResultIntentHelper() {
		super();
	}

	/**
	 * The cast checks only that the extra is a HashMap, not its key and element types. A value
	 * stored under this key as another type fails here with a ClassCastException.
	 */
	public HashMap<Long, List<Long>> getSelectedSubIds() {
		return (HashMap<Long, List<Long>>) getIntent().getSerializableExtra("selectedSubIds");
	}

	/**
	 * Writer and reader both use the literal key "selectedSubIds", so changing the string on one
	 * side alone makes the getter return null.
	 */
	public SearchableListScreenResultIntentHelper withSelectedSubIds(HashMap<Long, List<Long>> value) {
		getIntent().putExtra("selectedSubIds", value);
		return this;
	}

	public String getOtherText() {
		return getIntent().getStringExtra("otherText");
	}

	public SearchableListScreenResultIntentHelper withOtherText(String value) {
		getIntent().putExtra("otherText", value);
		return this;
	}

	public long getOriginalId() {
		return getIntent().getLongExtra("originalId", 0L);
	}

	public SearchableListScreenResultIntentHelper withOriginalId(long value) {
		getIntent().putExtra("originalId", value);
		return this;
	}

	public long getParentItemId() {
		return getIntent().getLongExtra("parentItemId", 0L);
	}

	public SearchableListScreenResultIntentHelper withParentItemId(long value) {
		getIntent().putExtra("parentItemId", value);
		return this;
	}

	public long getSelectedId() {
		return getIntent().getLongExtra("selectedId", 0L);
	}

	public SearchableListScreenResultIntentHelper withSelectedId(long value) {
		getIntent().putExtra("selectedId", value);
		return this;
	}

	@SuppressWarnings("ConstantConditions")
	public ArrayList<Long> getSelectedIds() {
		return (ArrayList<Long>) getIntent().getSerializableExtra("selectedIds");
	}

	public SearchableListScreenResultIntentHelper withSelectedIds(ArrayList<Long> value) {
		getIntent().putExtra("selectedIds", value);
		return this;
	}

	/**
	 * Falls back to 0 when absent, which reads the same as an explicitly stored 0.
	 */
	public int getPositionToInsertAt() {
		return getIntent().getIntExtra("positionToInsertAt", 0);
	}

	public SearchableListScreenResultIntentHelper withPositionToInsertAt(int value) {
		getIntent().putExtra("positionToInsertAt", value);
		return this;
	}

	public boolean getContainsInvite() {
		return getIntent().getBooleanExtra("containsInvite", false);
	}

	public SearchableListScreenResultIntentHelper withContainsInvite(boolean value) {
		getIntent().putExtra("containsInvite", value);
		return this;
	}

	public boolean getIsMAAP() {
		return getIntent().getBooleanExtra("isMAAP", false);
	}

	public SearchableListScreenResultIntentHelper withIsMAAP(boolean value) {
		getIntent().putExtra("isMAAP", value);
		return this;
	}

	/**
	 * Returns null when no bundle was stored under this key.
	 */
	public Bundle getOriginalIntentExtras() {
		return getIntent().getBundleExtra("originalIntentExtras");
	}

	public SearchableListScreenResultIntentHelper withOriginalIntentExtras(Bundle value) {
		getIntent().putExtra("originalIntentExtras", value);
		return this;
	}

}
