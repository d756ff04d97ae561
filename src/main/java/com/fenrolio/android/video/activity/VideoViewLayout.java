package com.fenrolio.android.video.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.databinding.ListItemParticipantVideoBinding;
import com.fenrolio.android.databinding.ListItemVideoViewMoreCellBinding;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallParticipant;
import com.fenrolio.android.video.CallParticipantPriorityTracker;
import com.fenrolio.android.video.ParticipantVideoViewBinding;
import com.fenrolio.android.video.ParticipantVideoViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Strip of video tiles (list_item_participant_video) for the call's other participants, in the
 * priority order of the call's CallParticipantPriorityTracker, laid out along this layout's
 * orientation. The participants shown in the main view are skipped. When the tiles would not fit
 * in the maximum width (horizontal) or height (vertical), the last cell becomes a "+N" cell
 * (list_item_video_view_more_cell) that opens the participant list.
 */
public class VideoViewLayout extends LinearLayout {

    private final List<Tile> tiles = new ArrayList<>();
    private final SimpleObservable<Integer> viewsChangedObservable = new SimpleObservable<>();

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    /**
     * Size of one cell along the orientation, margins included. 0 until measured.
     */
    private int cellSize;

    private int skipCount;
    private List<CallParticipant> participants = Collections.emptyList();
    @Nullable
    private ListItemVideoViewMoreCellBinding moreCell;
    @Nullable
    private Runnable participantListClickedListener;
    private int numVideoViews;

    @Nullable
    private Subscription trackerSubscription;
    @Nullable
    private Subscription trackerDataSubscription;
    @Nullable
    private CallParticipantPriorityTracker currentTracker;
    @Nullable
    private Observable<CallParticipantPriorityTracker> trackerObservable;

    public VideoViewLayout(Context context) {
        super(context);
    }

    public VideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the participants of each tracker the observable emits, leaving out the first
     * skipCount of its priority list. A new call replaces the previous binding. Call on the UI
     * thread; emissions from other threads are handled on it.
     */
    public void bind(Observable<CallParticipantPriorityTracker> trackerObservable, int skipCount) {
        if (trackerSubscription != null) {
            trackerSubscription.unsubscribe();
        }
        this.skipCount = skipCount;
        this.trackerObservable = trackerObservable;
        trackerSubscription = trackerObservable.subscribe(tracker -> Threading.runOnUiThread(() -> onTracker(tracker)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (trackerObservable != null && trackerSubscription == null) {
            trackerSubscription = trackerObservable.subscribe(tracker -> Threading.runOnUiThread(() -> onTracker(tracker)));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (trackerSubscription != null) {
            trackerSubscription.unsubscribe();
            trackerSubscription = null;
        }
        if (trackerDataSubscription != null) {
            trackerDataSubscription.unsubscribe();
            trackerDataSubscription = null;
        }
        currentTracker = null;
        participants = Collections.emptyList();
        for (Tile tile : tiles) {
            tile.binding.cleanup();
            removeView(tile.holder.getRootView());
        }
        tiles.clear();
        super.onDetachedFromWindow();
    }

    private void onTracker(@Nullable CallParticipantPriorityTracker tracker) {
        if (trackerDataSubscription != null) {
            trackerDataSubscription.unsubscribe();
            trackerDataSubscription = null;
        }
        currentTracker = tracker;

        if (tracker == null) {
            onTrackerData(null, null);
        } else {
            // Replays the tracker's current state, then every change.
            trackerDataSubscription = tracker.observeDataChanged()
                    .subscribe(data -> Threading.runOnUiThread(() -> onTrackerData(tracker, data)));
        }
    }

    private void onTrackerData(@Nullable CallParticipantPriorityTracker source, @Nullable CallParticipantPriorityTracker data) {
        // A tracker that has been replaced in the meantime no longer decides the tiles.
        if (source != currentTracker) {
            return;
        }

        List<CallParticipant> list = data != null ? data.getParticipantList() : Collections.emptyList();
        participants = list.size() > skipCount ? new ArrayList<>(list.subList(skipCount, list.size())) : Collections.emptyList();
        updateViews();
    }

    public void setParticipantListClickedListener(@Nullable Runnable listener) {
        participantListClickedListener = listener;
    }

    /**
     * Emits the number of cells shown whenever it changes.
     */
    public Observable<Integer> observeViewsChanged() {
        return viewsChangedObservable;
    }

    /**
     * Number of cells shown, the "+N" cell included.
     */
    public int getNumVideoViews() {
        return numVideoViews;
    }

    public void setMaxWidth(int maxWidth) {
        if (this.maxWidth != maxWidth) {
            this.maxWidth = maxWidth;
            onMaxSizeChanged();
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (this.maxHeight != maxHeight) {
            this.maxHeight = maxHeight;
            onMaxSizeChanged();
        }
    }

    private void onMaxSizeChanged() {
        requestLayout();
        // The cells are rebuilt outside the layout pass that reported the new size.
        post(this::updateViews);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight));
    }

    private static int limit(int measureSpec, int max) {
        if (max == Integer.MAX_VALUE) {
            return measureSpec;
        }
        max = Math.max(0, max);

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
    }

    /**
     * How many cells fit along the orientation; unlimited while no maximum is set.
     */
    private int getCapacity() {
        int max = getOrientation() == HORIZONTAL ? maxWidth : maxHeight;
        if (max == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        int size = getCellSize();
        if (size <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, max / size);
    }

    /**
     * Measured from the "+N" cell, which has the same size as a video tile.
     */
    private int getCellSize() {
        if (cellSize <= 0) {
            View cell = getMoreCell().getRoot();
            LayoutParams params = (LayoutParams) cell.getLayoutParams();
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            cell.measure(getChildMeasureSpec(unspecified, 0, params.width), getChildMeasureSpec(unspecified, 0, params.height));

            cellSize = getOrientation() == HORIZONTAL
                    ? cell.getMeasuredWidth() + params.leftMargin + params.rightMargin
                    : cell.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
        return cellSize;
    }

    private ListItemVideoViewMoreCellBinding getMoreCell() {
        if (moreCell == null) {
            moreCell = ListItemVideoViewMoreCellBinding.inflate(LayoutInflater.from(getContext()), this, false);
            moreCell.getRoot().setOnClickListener(v -> {
                Runnable listener = participantListClickedListener;
                if (listener != null) {
                    listener.run();
                }
            });
        }
        return moreCell;
    }

    /**
     * Runs on the UI thread. Each shown participant gets a tile bound to its video, audio and
     * name; tiles no longer needed are unbound and removed.
     */
    private void updateViews() {
        List<CallParticipant> shown = participants;

        int total = shown.size();
        int capacity = getCapacity();
        boolean showMore = total > capacity;
        int tileCount = showMore ? Math.max(0, capacity - 1) : total;

        while (tiles.size() > tileCount) {
            Tile tile = tiles.remove(tiles.size() - 1);
            tile.binding.cleanup();
            removeView(tile.holder.getRootView());
        }
        while (tiles.size() < tileCount) {
            ListItemParticipantVideoBinding tileView = ListItemParticipantVideoBinding.inflate(LayoutInflater.from(getContext()), this, false);
            ParticipantVideoViewHolder holder = new ParticipantVideoViewHolder(tileView.getRoot());
            addView(tileView.getRoot(), tiles.size());
            tiles.add(new Tile(holder, new ParticipantVideoViewBinding(holder)));
        }
        for (int i = 0; i < tileCount; i++) {
            tiles.get(i).binding.bindParticipant(shown.get(i));
        }

        View moreCellView = getMoreCell().getRoot();
        if (showMore) {
            getMoreCell().listItemVideoViewMoreCellText.setText("+" + (total - tileCount));
            if (moreCellView.getParent() == null) {
                addView(moreCellView);
            }
        } else if (moreCellView.getParent() != null) {
            removeView(moreCellView);
        }

        int cells = tileCount + (showMore ? 1 : 0);
        if (cells != numVideoViews) {
            numVideoViews = cells;
            viewsChangedObservable.onNext(cells);
        }
    }

    private static class Tile {
        final ParticipantVideoViewHolder holder;
        final ParticipantVideoViewBinding binding;

        Tile(ParticipantVideoViewHolder holder, ParticipantVideoViewBinding binding) {
            this.holder = holder;
            this.binding = binding;
        }
    }
}
