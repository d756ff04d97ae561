// Stand-in for Raizlabs UniversalAdapter's com.raizlabs.universaladapter.ViewHolder (library not
// served by any registry); holds only what this project uses.
package com.raizlabs.universaladapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the root view of one row in its public final {@code itemView} field. It is a
 * RecyclerView.ViewHolder, so the same holders serve RecyclerViews, ListViews and plain
 * ViewGroups.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }
}
