/*
 * Stages the user's choices in mNewValues and saves them only when the dialog closes with the
 * positive button. mNewValues and mPreferenceChanged are shared by the builder step, the click
 * listeners and onDialogClosed. Building the dialog reloads the staged set from the stored values,
 * and each toggle updates the set, raising the flag only on a real change. Closing commits the set
 * if the flag is up and the change listener accepts it. Once the dialog is shown, its neutral
 * button is rewired to uncheck every row, and on API 23 and later scrolling redraws the visible
 * check rows.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class PMDMultiSelectListPreference extends MultiSelectListPreference
{
	private Set<String> 					mNewValues = new HashSet<String>();
	private boolean							mPreferenceChanged;
	boolean[] checkedItems; 

	public PMDMultiSelectListPreference(Context context)
	{
		super(context);
	}

	public PMDMultiSelectListPreference(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// Kept in a field because the same array backs the dialog's check state and is cleared
		// later by the neutral button.
		checkedItems = getSelectedItems();
		
		builder.setMultiChoiceItems(getEntries(), checkedItems, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				// Set add and remove return false when nothing changes, and the OR keeps the flag
				// up once set. For example, unchecking a value that is not staged leaves the flag
				// as it was.
				if (isChecked)
					mPreferenceChanged |= mNewValues.add(getEntryValues()[which].toString());
				else
					mPreferenceChanged |= mNewValues.remove(getEntryValues()[which].toString());
			}
		});
		
		// A null listener here only creates the button; its real click handler is installed in
		// showDialog.
		builder.setNeutralButton(R.string.preference_button_show_all, null);  
		// Resets the staged set to the stored values each time the dialog is built, so edits from
		// a cancelled session do not carry into the next opening.
		mNewValues.clear();
		mNewValues.addAll(getValues());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult && mPreferenceChanged)
		{
			Set<String> value = mNewValues;
			if(callChangeListener(value))
			{
				setValues(value);
			}
		}
		// Cleared on every close, so a cancelled session cannot force a commit the next time.
		mPreferenceChanged = false;
	}

	private boolean[] getSelectedItems()
	{
		CharSequence[] entries = getEntryValues();
		int entryCount = entries.length;

		Set<String> values = getValues();
		// Index i matches entry i. For example, entry values a, b, c with stored {b} give false,
		// true, false.
		boolean[] result = new boolean[entryCount];

		for (int i = 0; i < entryCount; i++)
			result[i] = values.contains(entries[i].toString());

		return result;
	}

	@Override
	protected void showDialog(Bundle state) {
	    super.showDialog(state);

	    final AlertDialog dialog = (AlertDialog) getDialog();
	    if (dialog == null) {
	        return;
	    }

	    Button showAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
	    // Replacing the button's own listener after show keeps the dialog open when it is tapped.
	    // Clearing the staged set and raising the flag makes OK commit an empty set.
	    showAllButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ListView lv = dialog.getListView();
	        	for(int i = 0; i < lv.getCount(); i++)
	        		if(lv.isItemChecked(i))
	        			lv.setItemChecked(i,  false);
	        	
	        	for(int i = 0; i < checkedItems.length; i++)
	        		checkedItems[i] = false;
	        	
	        	mNewValues.clear();	// clear all selected values
	        	mPreferenceChanged = true;

	        }
	    });
	    
	    // refresh the visible check rows on scroll so their checked state is redrawn
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    scrollHappened(view);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    scrollHappened(view);
                }
                
                private void scrollHappened(AbsListView view) {
                    int childCount = view.getChildCount();

                    for(int i = 0; i < childCount; i++) {
                    	View v = view.getChildAt(i);

                    	if(v instanceof CheckedTextView) {
                    		v.refreshDrawableState();
                    	}
                    }
                }
            });
        }
	}

}
