package com.fenrolio.android.ui.recyclerview;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for swiping rows to the left, with no dragging. Only holders that
 * implement SwipeableViewHolder can be swiped; their swipeable view moves while the rest of the
 * row stays, revealing what lies behind it. Subclasses act on a completed swipe in onViewSwiped
 * and may override isItemViewSwipeEnabled to turn swiping off.
 */
public abstract class SimpleSwipeCallbackHelper<VH extends RecyclerView.ViewHolder> extends ItemTouchHelper.Callback {

    /**
     * Implemented by holders whose row can be swiped; getSwipeableView is the part that moves.
     */
    public interface SwipeableViewHolder {
        View getSwipeableView();
    }

    /**
     * Called once a row has been swiped away. swipeDirection is ItemTouchHelper.LEFT.
     */
    protected abstract void onViewSwiped(VH holder, int swipeDirection);

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof SwipeableViewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT);
        }
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        onViewSwiped((VH) viewHolder, direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            getDefaultUIUtil().onSelected(getMovingView(viewHolder));
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        getDefaultUIUtil().clearView(getMovingView(viewHolder));
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        getDefaultUIUtil().onDraw(c, recyclerView, getMovingView(viewHolder), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        getDefaultUIUtil().onDrawOver(c, recyclerView, getMovingView(viewHolder), dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * The swipeable view of a SwipeableViewHolder, or the whole row for any other holder or when
     * the holder has no such view.
     */
    private static View getMovingView(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof SwipeableViewHolder) {
            View swipeableView = ((SwipeableViewHolder) viewHolder).getSwipeableView();
            if (swipeableView != null) {
                return swipeableView;
            }
        }
        return viewHolder.itemView;
    }
}
