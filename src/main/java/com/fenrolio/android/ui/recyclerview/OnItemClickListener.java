package com.fenrolio.android.ui.recyclerview;

import android.view.View;

/**
 * Base interface that contains the method to notify when a particular view is clicked.
 */
public interface OnItemClickListener {

    /**
     * Receives the adapter position and the row view for the click.
     */
    void onItemClick(int position, View view);
}
