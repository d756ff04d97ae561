/*
 * Gives a PMDActivity subclass a ListView the way a list activity does. onContentChanged finds the
 * view with id android.R.id.list, wires its empty view and item clicks, and reapplies the stored
 * adapter after later content changes. setListAdapter inflates a default layout first if no list
 * exists yet. The selection methods assume the list has already been found.
 */
package com.fenrolio.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenrolio.android.util.Threading;

/**
 * Activity hosting a ListView with id android.R.id.list, built on PMDActivity.
 */
public abstract class PMDListActivity extends PMDActivity implements PMDScreen {

    /**
     * Kept so onContentChanged can reattach it when the content view is replaced; may be null.
     */
    private ListAdapter adapter;
    ListView list;
    /**
     * False until the first onContentChanged completes; after that, each content change rebinds
     * the stored adapter.
     */
    boolean finishedStart;

    /**
     * The cast holds because this listener is set only on the ListView in onContentChanged.
     */
    private AdapterView.OnItemClickListener onClickListener = (parent, view, position, id) ->
            onListItemClick((ListView) parent, view, position, id);

    public PMDListActivity() {
    }

    public ListView getListView() {
        return this.list;
    }

    /**
     * Android calls this after setContentView, so the list field is refreshed on every content
     * change. It throws if the layout lacks the required list.
     */
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = this.findViewById(android.R.id.empty);
        list = (ListView) this.findViewById(android.R.id.list);
        if (list == null) {
            throw new RuntimeException("PMD: Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }

        if (emptyView != null) {
            list.setEmptyView(emptyView);
        }

        list.setOnItemClickListener(onClickListener);

        // Skipped on the first pass. On later content changes the new ListView would otherwise be
        // left without the stored adapter.
        if (finishedStart) {
            this.setListAdapter(this.adapter);
        }

        // Posted rather than called directly, so it runs after this callback returns.
        Threading.getUiHandler().post(() -> list.focusableViewAvailable(list));
        finishedStart = true;
    }

    public void setListAdapter(ListAdapter adapter) {
        // ensureList runs first so that list is not null when the adapter is set.
        synchronized(this) {
            ensureList();
            this.adapter = adapter;
            list.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return this.adapter;
    }

    /**
     * list is null until content has been set, so this and the two getters below throw
     * NullPointerException if called earlier.
     */
    public void setSelection(int position) {
        list.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return list.getSelectedItemPosition();
    }

    public long getSelectedItemId() {
        return list.getSelectedItemId();
    }

    /**
     * Inflates only when no list exists yet, so a layout already set is kept.
     */
    private void ensureList() {
        if (list != null) {
            return;
        }
        // Inflating the default layout triggers onContentChanged, which assigns the list
        this.setContentView(R.layout.list_content_simple);
    }

    /**
     * No-op hook; subclasses override it to react to a click and receive the adapter position and
     * row id.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
