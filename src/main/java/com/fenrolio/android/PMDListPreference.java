/*
 * A ListPreference whose dialog holds a pending choice. Tapping an item records its index and
 * calls onItemSelected without saving. The value is saved only when the positive button is
 * pressed; the negative button leaves it unchanged.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class PMDListPreference extends ListPreference implements
        DialogInterface.OnClickListener {

    private int mClickedDialogEntryIndex;
    /**
     * Same value as DialogInterface.BUTTON_POSITIVE, which is -1.
     */
    static int WHICH_OK = -1;

    public PMDListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Preselects the stored value. With no value set, String.valueOf gives "null", which
        // normally matches no entry, so nothing is checked.
        mClickedDialogEntryIndex = getValueIndex();
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                        onItemSelected(which);
                    }
                });

        builder.setPositiveButton(getContext().getResources().getString(R.string.ok), this);
        builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button commits, using the last tapped index, or the preselected one if
        // nothing was tapped. An index of -1 saves nothing.
        if (which == WHICH_OK) {
            if (mClickedDialogEntryIndex >= 0 && mClickedDialogEntryIndex <= getEntryValues().length) {
                String value = String.valueOf(getEntryValues()[mClickedDialogEntryIndex]);
                setValue(value);
            }
        }
    }

    private int getValueIndex() {
        return this.findIndexOfValue(String.valueOf(getValue()));
    }

    /**
     * Hook for subclasses, called on each tap before anything is saved.
     */
    protected void onItemSelected(int selectedIndex) {

    }

}
