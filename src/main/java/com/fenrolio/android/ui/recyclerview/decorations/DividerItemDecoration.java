/*
 * getItemOffsets reserves a strip under each accepted row, or to its right in horizontal mode, as
 * deep as the divider's intrinsic size. onDraw then paints the divider into that strip along the
 * bottom or right edge of each visible row. Both steps use shouldDraw, so a row gets space only
 * when it gets a divider. Subclasses choose rows only through drawForPosition. The divider
 * drawable is shared by every row and every draw pass.
 */
package com.fenrolio.android.ui.recyclerview.decorations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider after each row of a linear list, like androidx's DividerItemDecoration, but only
 * after the rows for which drawForPosition returns true; the space for a divider is only made for
 * those rows too. The divider is the theme's android:listDivider until setDrawable is called.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * These equal LinearLayoutManager's constants, so a layout manager's orientation can be passed
     * straight in.
     */
    public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;

    /**
     * The divider is read from index 0 of this array.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * This one Rect is reused for every child in each draw pass.
     */
    private final Rect bounds = new Rect();
    private final int orientation;
    private Drawable divider;

    /**
     * orientation is VERTICAL (1) for a vertical list, with dividers below rows, or HORIZONTAL (0),
     * with dividers to the right of rows.
     */
    public DividerItemDecoration(Context context, int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("Invalid orientation: " + orientation);
        }
        this.orientation = orientation;
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        // This is null when the theme defines no listDivider. onDraw then draws nothing and
        // getItemOffsets reserves no space.
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setDrawable(Drawable drawable) {
        // After this, divider is never null again. Setting it does not request a layout or redraw,
        // so the new size takes effect at the next pass.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        divider = drawable;
    }

    /**
     * Whether the row at this adapter position gets a divider after it. True for every row unless
     * overridden.
     */
    protected boolean drawForPosition(int position) {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The guard also keeps the getLayoutManager() call in drawHorizontal from seeing null.
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        if (orientation == VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        canvas.save();
        final int left;
        final int right;
        // When padding clips, dividers span only the padded width, and the canvas clip stops a
        // partly scrolled row's divider from drawing into the padding.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Rows without an adapter position, or rows drawForPosition rejects, got no offset in
            // getItemOffsets, so nothing is drawn for them.
            if (!shouldDraw(parent, child)) {
                continue;
            }
            // The decorated bounds include the strip getItemOffsets added. For a row ending at 200
            // with a 2px divider, bounds.bottom is 202 and the divider fills 200 to 202.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding the translation keeps the divider attached to a row that is being animated or
            // swiped.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        canvas.save();
        final int top;
        final int bottom;
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!shouldDraw(parent, child)) {
                continue;
            }
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
            final int right = bounds.right + Math.round(child.getTranslationX());
            final int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rejected rows get zero offsets, so no empty gap is left where no divider is drawn.
        if (divider == null || !shouldDraw(parent, view)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * NO_POSITION is filtered out first, so drawForPosition never receives -1.
     */
    private boolean shouldDraw(RecyclerView parent, View child) {
        final int position = parent.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && drawForPosition(position);
    }
}
