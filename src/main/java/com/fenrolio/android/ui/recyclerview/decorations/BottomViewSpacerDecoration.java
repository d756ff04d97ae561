package com.fenrolio.android.ui.recyclerview.decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.core.util.Supplier;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds empty space below the last row of a vertical list, as tall as a view that floats over the
 * bottom of the list (e.g. the FAB and its margins), so the last row can be scrolled clear of it.
 * The view is asked for on every layout; when it is null or GONE no space is added.
 * getDividerDecoration gives a divider decoration for the same list that leaves out the divider
 * after the last row, where the space begins.
 */
public class BottomViewSpacerDecoration extends RecyclerView.ItemDecoration {

    private final Supplier<View> bottomViewSupplier;
    private final AllButLastDividerDecoration dividerDecoration;

    public BottomViewSpacerDecoration(Context context, Supplier<View> bottomViewSupplier) {
        this.bottomViewSupplier = bottomViewSupplier;
        this.dividerDecoration = new AllButLastDividerDecoration(context);
    }

    /**
     * Not added to any list by this class; the caller adds it where dividers are wanted.
     */
    public DividerItemDecoration getDividerDecoration() {
        return dividerDecoration;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        final int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position != state.getItemCount() - 1) {
            return;
        }
        final View bottomView = bottomViewSupplier.get();
        if (bottomView != null && bottomView.getVisibility() != View.GONE) {
            outRect.bottom = bottomView.getHeight();
        }
    }

    /**
     * Remembers the list it decorates, so drawForPosition can tell which row is the last.
     */
    private static class AllButLastDividerDecoration extends DividerItemDecoration {
        private RecyclerView.Adapter<?> adapter;

        AllButLastDividerDecoration(Context context) {
            super(context, VERTICAL);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            adapter = parent.getAdapter();
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            adapter = parent.getAdapter();
            super.onDraw(canvas, parent, state);
        }

        @Override
        protected boolean drawForPosition(int position) {
            return adapter == null || position != adapter.getItemCount() - 1;
        }
    }
}
