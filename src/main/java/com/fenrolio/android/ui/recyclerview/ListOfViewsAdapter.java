package com.fenrolio.android.ui.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.ui.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple Recycler Adapter implementation that contains a list of views, with no need for typical adapter functions. Used to display static lists of views.
 */
public class ListOfViewsAdapter extends RecyclerView.Adapter<ViewHolder> {


    /**
     * The index into this list is both the position and the view type.
     */
    private List<View> views;


    /**
     * Wraps a single view as a one-item list.
     */
    public ListOfViewsAdapter(View view) {
        this(Arrays.asList(view));
    }

    public ListOfViewsAdapter(List<View> views) {
        // A null list gives an empty adapter instead of failing later.
        this.views = views != null ? views : new ArrayList<View>(0);
    }

    @Override
    public int getItemViewType(int position) {
        // Each view gets its own view type so that the matching view is created for each position
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position, so this returns the stored View for that row instead of
        // inflating a new one.
        View view = views.get(viewType);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No-Op.
    }

    @Override
    public int getItemCount() {
        return views.size();
    }

}
