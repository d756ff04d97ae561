/*
 * Reads and writes the launch options of a searchable, selectable list screen as intent extras.
 * Each option has a setter that stores one extra and returns the helper typed as the subclass T,
 * so calls chain across subclass methods, and a getter that reads it back with a fixed default
 * when absent. ID sets are stored as long arrays, with List<Long> overloads that convert in both
 * directions, and a null result means the option was never given rather than an empty set.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * T stands for the concrete subclass; every setter casts this to T, which is correct when a
 * subclass names itself as T, as CensusGroupsListIntentHelper does.
 */
public class BaseDatabaseInsertableListActivityIntentHelper<T extends BaseDatabaseInsertableListActivityIntentHelper> extends ActivityIntentHelper<T> {
    /**
     * Targets DatabaseInsertableListActivity; a helper for another screen uses the two-argument
     * constructor.
     */
    protected BaseDatabaseInsertableListActivityIntentHelper(Context context) {
        super(context, DatabaseInsertableListActivity.class);
    }

    protected BaseDatabaseInsertableListActivityIntentHelper(Context context, Class targetActivity) {
        super(context, targetActivity);
    }

    /**
     * Wraps an existing intent, so the getters read extras already on it, such as a received
     * launch intent.
     */
    protected BaseDatabaseInsertableListActivityIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Only forwards to the superclass, returning the result helper it builds.
     */
    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    /**
     * Each getter must read the same key its setter writes, so a renamed key also has to change on
     * both sides.
     */
    private class Extras {
        private static final String MULTI_SELECT = "multiSelect";
        private static final String ALLOW_OTHER = "allowOther";
        private static final String OTHER_TEXT = "otherText";
        private static final String ALLOW_DESELECT = "allowDeselect";
        private static final String FILTER_BY_IDS = "filterByIds";
        private static final String SELECTED_IDS = "selectedIds";
        private static final String SECONDARY_FILTER_BY_IDS = "secondaryFilterByIds";
        private static final String SUPPRESS_SECONDARY_LIST_IF_FILTER_BY_IDS_EMPTY = "suppressSecondaryListIfFilterByIdsEmpty";
        private static final String SECONDARY_SELECTED_IDS = "secondarySelectedIds";
        private static final String SELECTED_SUB_IDS = "selectedSubIds";
        private static final String INSERTION_INDEX = "insertionIndex";
        private static final String SECONDARY_INSERTION_INDEX = "secondaryInsertionIndex";
        private static final String ALWAYS_SAVE_CHANGES = "alwaysSaveChanges";
        private static final String ALLOW_SHOW_TITLE = "allowShowTitle";
        private static final String ALLOW_SHOW_SEGMENTED_BUTTON_GROUP = "allowShowSegmentedButtonGroup";
        private static final String SEGMENTED_BUTTON_GROUP_DEFAULT_INDEX = "segmentedButtonGroupDefaultIndex";
        private static final String SEARCH_HINT_TEXT = "searchHintText";
        private static final String MAX_ALLOWED_SELECTABLE = "maxAllowedSelectable";
        private static final String MAX_ALLOWED_EXCEEDED_ERROR_TEXT = "maxAllowedExceededErrorText";
        private static final String CUSTOM_BUNDLE = "customBundle";
        private static final String TEXT_CONTENT_LABEL = "textContentLabel";
        private static final String TEXT_CONTENT_LONG_TEXT = "textContentLongText";
    }

    /**
     * Absent extras read as false, so every boolean option here stays off unless a setter stored
     * true.
     */
    public boolean getMultiSelect() {return getIntent().getBooleanExtra(Extras.MULTI_SELECT, false);}

    public T withMultiSelect(boolean multiSelect) {
        getIntent().putExtra(Extras.MULTI_SELECT, multiSelect);
        // Unchecked cast to the subclass type so the chain can continue with subclass setters.
        return (T) this;
    }

    /**
     * Each no-argument form of a boolean setter stores true.
     */
    public T withMultiSelect() {return withMultiSelect(true);}

    public boolean getAllowOther() {return getIntent().getBooleanExtra(Extras.ALLOW_OTHER, false);}

    public T withAllowOther(boolean allowOther) {
        getIntent().putExtra(Extras.ALLOW_OTHER, allowOther);
        return (T) this;
    }

    public T withAllowOther() {return withAllowOther(true);}

    public boolean getAllowDeselect() {return getIntent().getBooleanExtra(Extras.ALLOW_DESELECT, false);}

    public T withAllowDeselect(boolean allowDeselect) {
        getIntent().putExtra(Extras.ALLOW_DESELECT, allowDeselect);
        return (T) this;
    }

    public T withAllowDeselect() {return withAllowDeselect(true);}

    /**
     * Null when no other text was stored.
     */
    public String getOtherText() {return getIntent().getStringExtra(Extras.OTHER_TEXT);}

    public T withOtherText(String otherText) {
        getIntent().putExtra(Extras.OTHER_TEXT, otherText);
        return (T) this;
    }

    /**
     * Copies the list into a long array element by element, e.g. [4, 9] becomes {4, 9}; a null
     * list stores a null array, and a null element throws a NullPointerException on unboxing.
     */
    public T withFilterByIds(List<Long> ids) {
        if (ids == null) {
            return withFilterByIds((long[]) null);
        }

        long[] longArray = new long[ids.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = ids.get(i);
        }
        return withFilterByIds(longArray);
    }

    /**
     * Returns null, not an empty list, when the extra is absent, so callers can tell an unset
     * filter from an empty one; otherwise boxes each value in array order.
     */
    public List<Long> getFilterByIdsAsList() {
        long[] filterByIds = getFilterByIds();
        if (filterByIds == null) {
            return null;
        }
        List<Long> longs = new ArrayList<>(filterByIds.length);
        for (int i = 0; i < filterByIds.length; i++) {
            longs.add(filterByIds[i]);
        }
        return longs;
    }

    public long[] getFilterByIds() {
        return getIntent().getLongArrayExtra(Extras.FILTER_BY_IDS);
    }

    /**
     * Overwrites any earlier filter; passing a null array makes the getter read null again.
     */
    public T withFilterByIds(long[] ids) {
        getIntent().putExtra(Extras.FILTER_BY_IDS, ids);
        return (T) this;
    }

    /**
     * Same conversion and null handling as withFilterByIds(List), stored under the selected-ids
     * key.
     */
    public T withSelectedIds(List<Long> selectedIds) {
        if (selectedIds == null) {
            return withSelectedIds((long[]) null);
        }

        long[] longArray = new long[selectedIds.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = selectedIds.get(i);
        }
        return withSelectedIds(longArray);
    }

    /**
     * Null when never set, otherwise a new boxed list in array order.
     */
    public List<Long> getSelectedIdsAsList() {
        long[] selectedIds = getSelectedIds();
        if (selectedIds == null) {
            return null;
        }
        List<Long> longs = new ArrayList<>(selectedIds.length);
        for (int i = 0; i < selectedIds.length; i++) {
            longs.add(selectedIds[i]);
        }
        return longs;
    }

    public long[] getSelectedIds() {
        return getIntent().getLongArrayExtra(Extras.SELECTED_IDS);
    }

    public T withSelectedIds(long[] selectedIds) {
        getIntent().putExtra(Extras.SELECTED_IDS, selectedIds);
        return (T) this;
    }

    /**
     * Secondary counterpart of withFilterByIds(List), with the same conversion and null handling.
     */
    public T withSecondaryFilterByIds(List<Long> ids) {
        if (ids == null) {
            return withSecondaryFilterByIds((long[]) null);
        }

        long[] longArray = new long[ids.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = ids.get(i);
        }
        return withSecondaryFilterByIds(longArray);
    }

    /**
     * Null when unset, otherwise the secondary filter ids boxed in array order.
     */
    public List<Long> getSecondaryFilterByIdsAsList() {
        long[] secondaryFilterByIds = getSecondaryFilterByIds();
        if (secondaryFilterByIds == null) {
            return null;
        }
        List<Long> longs = new ArrayList<>(secondaryFilterByIds.length);
        for (int i = 0; i < secondaryFilterByIds.length; i++) {
            longs.add(secondaryFilterByIds[i]);
        }
        return longs;
    }

    public long[] getSecondaryFilterByIds() {
        return getIntent().getLongArrayExtra(Extras.SECONDARY_FILTER_BY_IDS);
    }

    public T withSecondaryFilterByIds(long[] ids) {
        getIntent().putExtra(Extras.SECONDARY_FILTER_BY_IDS, ids);
        return (T) this;
    }

    public boolean getSuppressSecondaryListIfFilterByIdsEmpty() {
        return getIntent().getBooleanExtra(Extras.SUPPRESS_SECONDARY_LIST_IF_FILTER_BY_IDS_EMPTY, false);
    }

    public T withSuppressSecondaryListIfFilterByIdsEmpty(boolean suppressSecondaryListIfFilterByIdsEmpty) {
        getIntent().putExtra(Extras.SUPPRESS_SECONDARY_LIST_IF_FILTER_BY_IDS_EMPTY, suppressSecondaryListIfFilterByIdsEmpty);
        return (T) this;
    }

    public T withSuppressSecondaryListIfFilterByIdsEmpty() {return withSuppressSecondaryListIfFilterByIdsEmpty(true);}

    /**
     * Converts like withSelectedIds(List) but writes the secondary selected-ids key.
     */
    public T withSecondarySelectedIds(List<Long> selectedIds) {
        if (selectedIds == null) {
            return withSecondarySelectedIds((long[]) null);
        }

        long[] longArray = new long[selectedIds.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = selectedIds.get(i);
        }
        return withSecondarySelectedIds(longArray);
    }

    public List<Long> getSecondarySelectedIdsAsList() {
        long[] secondarySelectedIds = getSecondarySelectedIds();
        if (secondarySelectedIds == null) {
            return null;
        }
        List<Long> longs = new ArrayList<>(secondarySelectedIds.length);
        for (int i = 0; i < secondarySelectedIds.length; i++) {
            longs.add(secondarySelectedIds[i]);
        }
        return longs;
    }

    public long[] getSecondarySelectedIds() {return getIntent().getLongArrayExtra(Extras.SECONDARY_SELECTED_IDS);}

    public T withSecondarySelectedIds(long[] selectedIds) {
        getIntent().putExtra(Extras.SECONDARY_SELECTED_IDS, selectedIds);
        return (T) this;
    }

    /**
     * Read back through Serializable with an unchecked cast; returns null when unset, and the cast
     * matches only a value stored by withSelectedSubIds.
     */
    @SuppressWarnings("unchecked")
    public HashMap<Long, List<Long>> getSelectedSubIds() {
        return (HashMap<Long, List<Long>>) getIntent().getSerializableExtra(Extras.SELECTED_SUB_IDS);
    }

    /**
     * The HashMap goes in through the Serializable overload of putExtra.
     */
    public T withSelectedSubIds(HashMap<Long, List<Long>> selectedSubIds) {
        getIntent().putExtra(Extras.SELECTED_SUB_IDS, selectedSubIds);
        return (T) this;
    }

    /**
     * Returns -1 when no insertion index was stored; no range check happens here.
     */
    public int getInsertionIndex() {return getIntent().getIntExtra(Extras.INSERTION_INDEX, -1);}

    public T withInsertionIndex(int insertionIndex) {
        getIntent().putExtra(Extras.INSERTION_INDEX, insertionIndex);
        return (T) this;
    }

    /**
     * Same -1 default as the primary insertion index.
     */
    public int getSecondaryInsertionIndex() {return getIntent().getIntExtra(Extras.SECONDARY_INSERTION_INDEX, -1);}

    public T withSecondaryInsertionIndex(int secondaryInsertionIndex) {
        getIntent().putExtra(Extras.SECONDARY_INSERTION_INDEX, secondaryInsertionIndex);
        return (T) this;
    }

    public boolean getAlwaysSaveChanges() {return getIntent().getBooleanExtra(Extras.ALWAYS_SAVE_CHANGES, false);}

    public T withAlwaysSaveChanges(boolean alwaysSaveChanges) {
        getIntent().putExtra(Extras.ALWAYS_SAVE_CHANGES, alwaysSaveChanges);
        return (T) this;
    }

    public T withAlwaysSaveChanges() {return withAlwaysSaveChanges(true);}

    public boolean getAllowShowTitle() {return getIntent().getBooleanExtra(Extras.ALLOW_SHOW_TITLE, false);}

    public T withAllowShowTitle(boolean allowShowTitle) {
        getIntent().putExtra(Extras.ALLOW_SHOW_TITLE, allowShowTitle);
        return (T) this;
    }

    public T withAllowShowTitle() {return withAllowShowTitle(true);}

    public boolean getAllowShowSegmentedButtonGroup() {return getIntent().getBooleanExtra(Extras.ALLOW_SHOW_SEGMENTED_BUTTON_GROUP, false);}

    public T withAllowShowSegmentedButtonGroup(boolean allowShowSegmentedButtonGroup) {
        getIntent().putExtra(Extras.ALLOW_SHOW_SEGMENTED_BUTTON_GROUP, allowShowSegmentedButtonGroup);
        return (T) this;
    }

    public T withAllowShowSegmentedButtonGroup() {return withAllowShowSegmentedButtonGroup(true);}

    /**
     * Defaults to index 0 when unset.
     */
    public int getSegmentedButtonGroupDefaultIndex() {return getIntent().getIntExtra(Extras.SEGMENTED_BUTTON_GROUP_DEFAULT_INDEX, 0);}

    /**
     * The parameter named text holds the default index.
     */
    public T withSegmentedButtonGroupDefaultIndex(int text) {
        getIntent().putExtra(Extras.SEGMENTED_BUTTON_GROUP_DEFAULT_INDEX, text);
        return (T) this;
    }

    public String getSearchHintText() {return getIntent().getStringExtra(Extras.SEARCH_HINT_TEXT);}

    public T withSearchHintText(String text) {
        getIntent().putExtra(Extras.SEARCH_HINT_TEXT, text);
        return (T) this;
    }

    /**
     * Returns 0 when unset.
     */
    public int getMaxAllowedSelectable() {return getIntent().getIntExtra(Extras.MAX_ALLOWED_SELECTABLE, 0);}

    public T withMaxAllowedSelectable(int maxAllowedSelectable) {
        getIntent().putExtra(Extras.MAX_ALLOWED_SELECTABLE, maxAllowedSelectable);
        return (T) this;
    }

    public String getMaxAllowedExceededErrorText() {return getIntent().getStringExtra(Extras.MAX_ALLOWED_EXCEEDED_ERROR_TEXT);}

    public T withMaxAllowedExceededErrorText(String maxAllowedExceededErrorText) {
        getIntent().putExtra(Extras.MAX_ALLOWED_EXCEEDED_ERROR_TEXT, maxAllowedExceededErrorText);
        return (T) this;
    }

    /**
     * Null when no custom bundle was stored; this class only stores and returns it without reading
     * its contents.
     */
    public Bundle getCustomBundle() {return getIntent().getBundleExtra(Extras.CUSTOM_BUNDLE);}

    public T withCustomBundle(Bundle bundle) {
        getIntent().putExtra(Extras.CUSTOM_BUNDLE, bundle);
        return (T) this;
    }

    /**
     * Label and long text are separate extras, each null when unset.
     */
    public String getTextContentLabel() {
        return getIntent().getStringExtra(Extras.TEXT_CONTENT_LABEL);
    }

    public T withTextContentLabel(String label) {
        getIntent().putExtra(Extras.TEXT_CONTENT_LABEL, label);
        return (T) this;
    }

    public String getTextContentLongText() {
        return getIntent().getStringExtra(Extras.TEXT_CONTENT_LONG_TEXT);
    }

    public T withTextContentLongText(String longText) {
        getIntent().putExtra(Extras.TEXT_CONTENT_LONG_TEXT, longText);
        return (T) this;
    }
}
