package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

/**
 * Intent helper class for launching a list activity for Modifiers.
 */
public class ModifiersListIntentHelper extends DatabaseInsertableListIntentHelper<ModifiersListIntentHelper> {

    /**
     * Constant value indicating no parent is present.
     */
    public static final long PARENT_ID_NONE = -1;

    /**
     * The key under which withParentItemId writes and getParentItemId reads.
     */
    private static final String KEY_PARENT_ID = "parentId";

    /**
     * Constructor for generating the intent for starting a new list activity
     * @param targetActivityContext The context of the activity starting the list activity
     */
    protected ModifiersListIntentHelper(final Context targetActivityContext) {
        super(targetActivityContext);
        // Every list opened this way is a multi-select modifier list that always saves changes.
        // Callers can still chain further with… calls.
        withDataType(DataType.MODIFIERS);
        withTitle(DataType.MODIFIERS.getUserDisplayString(targetActivityContext));
        withAlwaysSaveChanges();
        withMultiSelect();
    }

    @SuppressWarnings("unused")
	protected ModifiersListIntentHelper(final Intent activityIntent) {
        super(activityIntent);
    }

    /**
     * Sets the parent item to use for isolating the list of items to show in the list.
     * @param parentId The parent item id to use.
     */
    public ModifiersListIntentHelper withParentItemId(final long parentId) {
        // Stored in the custom bundle. Calling again replaces the earlier id.
        getOrCreateCustomBundle().putLong(KEY_PARENT_ID, parentId);
        return this;
    }

    /**
     * Obtains the parent item to use for isolating the list of items to show in the list.
     * @return The item id to use as the parent, or {@link #PARENT_ID_NONE}
     */
    public long getParentItemId() {
        // Returns -1 (PARENT_ID_NONE) if no parent id was ever set.
        return getOrCreateCustomBundle().getLong(KEY_PARENT_ID, PARENT_ID_NONE);
    }
}
