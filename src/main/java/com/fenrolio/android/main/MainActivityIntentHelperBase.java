package com.fenrolio.android.main;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Intent helper class for starting the {@link MainActivity}
 * @see MainActivity
 */
public class MainActivityIntentHelperBase<T extends MainActivityIntentHelperBase> extends ActivityIntentHelper<T> {

    /**
     * Create a new MainActivityIntentHelperBase
     */
    protected MainActivityIntentHelperBase(Context context) {
        super(context, MainActivity.class);
    }

    /**
     * Create a MainActivityIntentHelperBase to wrap the specified {@link Intent}.  This can be used
     * to parse an Intent to get the actual meaning
     */
    protected MainActivityIntentHelperBase(Intent intent) {
        super(intent);
    }

    /**
     * Lets subclasses target an activity class other than MainActivity.
     */
    protected MainActivityIntentHelperBase(Context context, Class activityClass) {
        super(context, activityClass);
    }

    /**
     *  Whether the MainActivity should try to restore the last location and load it
     */
    public boolean getShouldTryToRestore() {
        // Returns false when the extra is absent. The key must match the one written in
        // withShouldTryToRestore.
        return getIntent().getBooleanExtra("shouldTryToRestore", false);
    }

    /**
     *  Whether the MainActivity should try to restore the last location and load it
     */
    public T withShouldTryToRestore(boolean val) {
        // Returns this cast to T so that calls on subclass helpers can be chained. The cast is
        // unchecked.
        getIntent().putExtra("shouldTryToRestore", val);
        return (T) this;
    }

    /**
     * Shortcut call for when true is a good default
     */
    public T withShouldTryToRestore() {
        return withShouldTryToRestore(true);
    }

    /**
     * Checks only for the key, so an ID that was explicitly set to null still counts as present.
     */
    boolean hasConvoIdFromNotification() {
        return getIntent().hasExtra("convoIdFromNotification");
    }

    /**
     * The ID of the conversation that was primed from the message listener
     * @return the id
     */
    public String getConvoIdFromNotification() {
        return getIntent().getStringExtra("convoIdFromNotification");
    }

    /**
     * Sets the ID of the conversation that was primed from the message listener
     */
    public T withConvoIdFromNotification(String convoId) {
        getIntent().putExtra("convoIdFromNotification", convoId);
        return (T) this;
    }

}
