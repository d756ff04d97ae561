/*
 * Fluent builder and reader for the Intent extras that set up a searchable list screen. Each
 * with-method writes one extra and returns this cast to T, so chained calls keep the subclass's
 * own methods. Each get-method reads the same key back, with a default of false, 0 or null when
 * the extra is absent. The Intent constructor lets an existing Intent be read through the same
 * getters.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The with-methods cast this to T unchecked, so T should be a type this object really is.
 */
public class BaseSearchableListScreenIntentHelper<T extends BaseSearchableListScreenIntentHelper> extends ActivityIntentHelper<T> {
	protected BaseSearchableListScreenIntentHelper(Context context) {
		// Without an explicit activity class, the Intent targets SearchableListScreen.
		super(context, SearchableListScreen.class);
	}

	protected BaseSearchableListScreenIntentHelper(Context context, Class activityToStart) {
		super(context, activityToStart);
	}

	protected BaseSearchableListScreenIntentHelper(Intent intent) {
		// Wraps an existing Intent so the get-methods read its extras.
		super(intent);
	}

	@Override
	public ActivityForResultHelper forActivityResult() {
		// Only delegates to the parent.
		return super.forActivityResult();
	}

	public boolean getHasOther() {
		return getIntent().getBooleanExtra("hasOther", false);
	}

	public T withHasOther(boolean hasOther) {
		getIntent().putExtra("hasOther", hasOther);
		return (T) this;
	}

	public T withHasOther() {
		return withHasOther(true);
	}

	public String getOtherText() {
		return getIntent().getStringExtra("otherText");
	}

	public T withOtherText(String otherText) {
		getIntent().putExtra("otherText", otherText);
		return (T) this;
	}

	public boolean getMultiSelect() {
		return getIntent().getBooleanExtra("multiSelect", false);
	}

	public T withMultiSelect(boolean multiSelect) {
		getIntent().putExtra("multiSelect", multiSelect);
		return (T) this;
	}

	public T withMultiSelect() {
		return withMultiSelect(true);
	}

	public boolean getTapToDeselect() {
		// The stored key is "tapToUnselect", which does not match the method names; code that
		// reads the extra directly must use that key.
		return getIntent().getBooleanExtra("tapToUnselect", false);
	}

	public T withTapToDeselect(boolean tapToDeselect) {
		getIntent().putExtra("tapToUnselect", tapToDeselect);
		return (T) this;
	}

	public T withTapToDeselect() {
		return withTapToDeselect(true);
	}

	public long getStartingId() {
		// Returns 0 when no starting id was set, so a stored 0 cannot be told apart from an absent
		// one.
		return getIntent().getLongExtra("startingId", 0L);
	}

	public T withStartingId(long startingId) {
		getIntent().putExtra("startingId", startingId);
		return (T) this;
	}

	public ArrayList<Long> getStartingIds() {
		// Stored as a Serializable extra and cast back on read; returns null when absent.
		return (ArrayList<Long>) getIntent().getSerializableExtra("startingIds");
	}

	public T withStartingIds(ArrayList<Long> startingIds) {
		getIntent().putExtra("startingIds", startingIds);
		return (T) this;
	}

	public HashMap<Long, List<Long>> getStartingSubIds() {
		// The cast is unchecked, so the stored map must hold Long keys and List of Long values.
		return (HashMap<Long, List<Long>>) getIntent().getSerializableExtra("startingSubIds");
	}

	public T withStartingSubIds(HashMap<Long, List<Long>> startingSubIds) {
		getIntent().putExtra("startingSubIds", startingSubIds);
		return (T) this;
	}

	public T withCurrentGroupIds(List<Long> ids) {
		// A null list stores a null array. Each element is unboxed into a long array, so a null
		// element throws NullPointerException. The list [4, 9] is stored as {4, 9}.
		if (ids == null) {
			withCurrentGroupIds((long[]) null);
			return (T) this;
		}
		int count = ids.size();
		long[] arrayIds = new long[count];
		for (int i = 0; i < count; i++)
			arrayIds[i] = ids.get(i);
		withCurrentGroupIds(arrayIds);
		return (T) this;
	}

	public List<Long> getCurrentGroupIdsAsList() {
		// Builds a new list from the stored array in the same order; returns null when no array
		// was stored.
		long[] ids = getCurrentGroupIds();
		if (ids == null)
			return null;
		List<Long> list = new ArrayList<>(ids.length);
		for (int i = 0; i < ids.length; i++)
			list.add(ids[i]);
		return list;
	}

	public long[] getCurrentGroupIds() {
		return getIntent().getLongArrayExtra("currentGroupIds");
	}

	public T withCurrentGroupIds(long[] currentGroupIds) {
		getIntent().putExtra("currentGroupIds", currentGroupIds);
		return (T) this;
	}

	public long getOriginalId() {
		return getIntent().getLongExtra("originalId", 0L);
	}

	public T withOriginalId(long originalId) {
		getIntent().putExtra("originalId", originalId);
		return (T) this;
	}

	public long getParentItemId() {
		return getIntent().getLongExtra("parentItemId", 0L);
	}

	public T withParentItemId(long parentItemId) {
		getIntent().putExtra("parentItemId", parentItemId);
		return (T) this;
	}

	public String getIdsToFilterBy() {
		return getIntent().getStringExtra("idsToFilterBy");
	}

	public T withIdsToFilterBy(String idsToFilterBy) {
		getIntent().putExtra("idsToFilterBy", idsToFilterBy);
		return (T) this;
	}

	public int getPositionToInsertAt() {
		return getIntent().getIntExtra("positionToInsertAt", 0);
	}

	public T withPositionToInsertAt(int position) {
		getIntent().putExtra("positionToInsertAt", position);
		return (T) this;
	}

	public boolean getAllowBackCancel() {
		return getIntent().getBooleanExtra("allowBackCancel", false);
	}

	public T withAllowBackCancel(boolean allowBackCancel) {
		getIntent().putExtra("allowBackCancel", allowBackCancel);
		return (T) this;
	}

	/**
	 * Same conversion as withCurrentGroupIds, under the key "currentProfileIds".
	 */
	public T withCurrentProfileIds(List<Long> ids) {
		if (ids == null) {
			withCurrentProfileIds((long[]) null);
			return (T) this;
		}
		int count = ids.size();
		long[] arrayIds = new long[count];
		for (int i = 0; i < count; i++)
			arrayIds[i] = ids.get(i);
		withCurrentProfileIds(arrayIds);
		return (T) this;
	}

	public List<Long> getCurrentProfileIdsAsList() {
		long[] ids = getCurrentProfileIds();
		if (ids == null)
			return null;
		List<Long> list = new ArrayList<>(ids.length);
		for (int i = 0; i < ids.length; i++)
			list.add(ids[i]);
		return list;
	}

	public long[] getCurrentProfileIds() {
		return getIntent().getLongArrayExtra("currentProfileIds");
	}

	public T withCurrentProfileIds(long[] currentProfileIds) {
		getIntent().putExtra("currentProfileIds", currentProfileIds);
		return (T) this;
	}

	public boolean getContainsInvite() {
		return getIntent().getBooleanExtra("containsInvite", false);
	}

	public T withContainsInvite(boolean containsInvite) {
		getIntent().putExtra("containsInvite", containsInvite);
		return (T) this;
	}

	public T withContainsInvite() {
		return withContainsInvite(true);
	}

	public boolean getIsForward() {
		return getIntent().getBooleanExtra("isForward", false);
	}

	public T withIsForward(boolean isForward) {
		getIntent().putExtra("isForward", isForward);
		return (T) this;
	}

	public T withIsForward() {
		return withIsForward(true);
	}

	public boolean getHideInvite() {
		return getIntent().getBooleanExtra("hideInvite", false);
	}

	public T withHideInvite(boolean hideInvite) {
		getIntent().putExtra("hideInvite", hideInvite);
		return (T) this;
	}

	public T withHideInvite() {
		return withHideInvite(true);
	}

}
