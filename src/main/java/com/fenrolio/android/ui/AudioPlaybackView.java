/*
 * A horizontal audio player control that inflates a layout with play and pause buttons, a seek bar
 * and two time labels, and forwards taps and seek gestures to one registered listener. Callers
 * drive the display: setDuration sets the bar maximum and total label, setPlaybackPosition moves
 * the bar and current label, and showPlay/showPause swap the visible button. The listener decides
 * what playback does. The view keeps no player state beyond the last position the user dragged to.
 */
package com.fenrolio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.fenrolio.android.R;
import com.fenrolio.android.common.FormatUtils;

public class AudioPlaybackView extends LinearLayout {

    private ViewHolder viewHolder;
    private PlaybackActionListener actionListener;

    public AudioPlaybackView(Context context) {
        super(context);
        init();
    }

    public AudioPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AudioPlaybackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here. Inflating into this must happen before the ViewHolder is built,
     * since the holder binds children by id from the inflated layout. The play button is shown
     * first.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_audio_playback, this);
        viewHolder = new ViewHolder(this);
        viewHolder.showPlay();

        // The listener is read at click time, so one set later still receives clicks. The view
        // never swaps the buttons itself; the caller must call showPlay or showPause.
        viewHolder.pause.setOnClickListener(view -> {
            if(actionListener != null){
                actionListener.onPauseClicked(this);
            }
        });

        viewHolder.play.setOnClickListener(view -> {
            if(actionListener != null){
                actionListener.onPlayClicked(this);
            }
        });

        viewHolder.bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags update this, since setPlaybackPosition's setProgress calls arrive
            // with fromUser false, so position updates during a drag cannot overwrite it. The
            // value persists between touches, so a touch with no user change reports the previous
            // value, or 0 before any drag.
            int lastUserProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    lastUserProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(actionListener != null){
                    actionListener.onUserStartBarTouch(AudioPlaybackView.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(actionListener != null){
                    actionListener.onUserStopBarTouch(AudioPlaybackView.this,lastUserProgress);
                }
            }
        });



    }

    /**
     * The bar runs from 0 to the raw duration, while the label gets it divided by 1000 with the
     * remainder dropped: 125400 becomes 125.
     */
    public void setDuration(int duration){
        viewHolder.bar.setMax(duration);

        int durationInSeconds = duration / 1000;
        viewHolder.totalTime.setText(FormatUtils.formatMinutesSeconds(durationInSeconds));

    }

    /**
     * Uses the same units as setDuration so progress stays within the bar's max; 61999 is passed
     * to the formatter as 61.
     */
    public void setPlaybackPosition(int position){
        viewHolder.bar.setProgress(position);

        int positionInSeconds = position / 1000;
        viewHolder.currentTime.setText(FormatUtils.formatMinutesSeconds(positionInSeconds));
    }

    /**
     * Only progress is reset; the bar keeps its last max, and both labels are blanked rather than
     * showing zero.
     */
    public void clearPositionAndDuration(){
        viewHolder.bar.setProgress(0);
        viewHolder.currentTime.setText("");
        viewHolder.totalTime.setText("");
    }

    public void setPlaybackActionListener(PlaybackActionListener playbackActionListener){
        this.actionListener = playbackActionListener;
    }

    public void showPause(){
        this.viewHolder.showPause();
    }

    public void showPlay(){
        this.viewHolder.showPlay();
    }

    /**
     * Each callback receives the view itself, so one listener can serve several players.
     * lastTouchedProgress is in the units given to setDuration.
     */
    public interface PlaybackActionListener {

        void onPlayClicked(AudioPlaybackView audioPlaybackView);

        void onPauseClicked(AudioPlaybackView audioPlaybackView);

        void onUserStartBarTouch(AudioPlaybackView audioPlaybackView);

        void onUserStopBarTouch(AudioPlaybackView audioPlaybackView, int lastTouchedProgress);

    }

    /**
     * Its fields are filled from the annotated ids by AudioPlaybackView$ViewHolder_ViewBinding.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.view_audioPlayback_pause)
        View pause;

        @BindView(R.id.view_audioPlayback_play)
        View play;

        @BindView(R.id.view_audioPlayback_bar)
        SeekBar bar;

        @BindView(R.id.view_audioPlayback_currentTime)
        TextView currentTime;

        @BindView(R.id.view_audioPlayback_totalTime)
        TextView totalTime;

        public ViewHolder(View view) {
            super(view);
        }

        /**
         * After either call exactly one button is visible. GONE releases the hidden button's
         * layout space, so the other takes its place.
         */
        void showPause() {
            pause.setVisibility(VISIBLE);
            play.setVisibility(GONE);
        }

        void showPlay() {
            play.setVisibility(VISIBLE);
            pause.setVisibility(GONE);
        }


    }
}
