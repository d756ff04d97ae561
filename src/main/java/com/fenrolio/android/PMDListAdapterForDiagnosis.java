/*
 * Reuses PMDListAdapter for diagnosis rows, changing only the row layout and the id of the name
 * text view; the constructor passes every argument through to the parent unchanged.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Handler;

import com.fenrolio.android.database.DatabaseInsertable;

import java.util.List;

public class PMDListAdapterForDiagnosis extends PMDListAdapter {

    public PMDListAdapterForDiagnosis(Handler uiThread, Context context, List<? extends DatabaseInsertable> listOfItems, ScreenWithFilterableList screen, boolean useCheckBoxes) {
        super(uiThread, context, listOfItems, screen, useCheckBoxes);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.diagnosis_item;
    }

    @Override
    protected int getViewNameLayoutId() {
        return R.id.diagnosis_item_name;
    }
}
