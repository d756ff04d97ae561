/*
 * Inflates its child views into itself, then turns plus and minus clicks into one-step progress
 * changes on the vertical seekbar and passes the seekbar's start, stop and progress events to one
 * optional listener. The seekbar is the only holder of the zoom level, and every getter reads it
 * directly. Both constructors run init first, which every other method depends on, since they all
 * use the child views it looks up.
 */
package com.att.widgets.lib.zoom.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.att.widgets.lib.R;

/**
 * Composite element for a zoom in/out interface. Consists of a plus button, a minus button and a
 * vertical seekbar.
 */
public class ZoomSlider extends LinearLayout {

    /**
     * The only holder of the zoom level. It is set once in init and read by every getter.
     */
    private VerticalSeekBar mSlider;
    private ImageButton mPlusBtn;
    private ImageButton mMinusBtn;

    /**
     * Optional. While it is null, seekbar events are dropped. setZoomSliderListener replaces it
     * rather than adding a second one.
     */
    private ZoomSliderListener mListener;

    /* click listener that holds the clicks on the plus and minus buttons */
    private View.OnClickListener buttonsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compared by identity, so only the two buttons wired in init cause a step, and any
            // other view is ignored.
            if (v == mPlusBtn) {
                zoomIn();
            } else if (v == mMinusBtn) {
                zoomOut();
            }
        }
    };

    /* handles seekbar button changes/clicks */
    private VerticalSeekBar.OnSeekBarChangeListener seekbarListener = new VerticalSeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            if (mListener != null) {
                mListener.stopTracking();
            }
        }

        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            if (mListener != null) {
                mListener.startTracking();
            }
        }

        // Forwarded on every change, since fromUser is not checked, so drags and programmatic
        // changes are reported alike.
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            if (mListener != null) {
                mListener.progressChange(progress);
            }
        }
    };

    public ZoomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomSlider(Context context) {
        super(context);
        init(context);
    }

    private void init(Context c) {
        // Inflation has to come first, because the findViewById calls below search the children it
        // has just attached to this layout.
        inflate(c, R.drawable.zoom_slider, this);
        mSlider = (VerticalSeekBar) findViewById(R.id.zoom_slider_bar);
        mPlusBtn = (ImageButton) findViewById(R.id.zoom_slider_plus);
        mMinusBtn = (ImageButton) findViewById(R.id.zoom_slider_minus);

        mPlusBtn.setOnClickListener(buttonsListener);
        mMinusBtn.setOnClickListener(buttonsListener);
        mSlider.setOnSeekBarChangeListener(seekbarListener);

        // defaults
        setMax(5);
        mSlider.setProgressDrawable(getResources().getDrawable(R.drawable.zoom_bar));
        mSlider.setThumbOffset(-1);
    }

    public void setZoomSliderListener(ZoomSliderListener listener) {
        mListener = listener;
    }

    /** zooms the view in one step */
    public void zoomIn() {
        // One press is one progress unit, so with the default max of 5 set in init it takes five
        // presses to go from 0 to the top.
        mSlider.incrementProgressBy(1);
    }

    /** zooms the view out one step */
    public void zoomOut() {
        mSlider.incrementProgressBy(-1);
    }

    /**
     * Sets how many steps the zoom has. init applies 5 before any caller can change it.
     */
    public void setMax(int max) {
        mSlider.setMax(max);
    }

    public int getMax() {
        return mSlider.getMax();
    }

    public int getProgress() {
        return mSlider.getProgress();
    }

    public int getThumbPos() {
        return mSlider.getThumbPos();
    }

    /**
     * Callback interface to retrieve the progressbar starting, ending and change progress values.
     */
    public interface ZoomSliderListener {
        void stopTracking();

        void startTracking();

        /**
         * Receives the seekbar's progress value exactly as reported, with no scaling.
         */
        void progressChange(int progress);
    }
}
