/*
 * Holds one participant tile: a ViewFlipper that switches between the video view and the name
 * text, plus an optional muted indicator. ParticipantVideoViewBinding drives it through the
 * getters and the show and hide methods.
 */
package com.fenrolio.android.video;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.ViewHolder;
import com.twilio.video.VideoView;

public class ParticipantVideoViewHolder extends ViewHolder {

    @BindView(R.id.Calling_ParticipantVideo_Flipper)
    protected ViewFlipper flipper;

    @BindView(R.id.Calling_ParticipantVideo_Video)
    protected VideoView videoView;

    @BindView(R.id.Calling_ParticipantVideo_Name)
    protected TextView nameView;

    @BindView(R.id.Calling_ParticipantVideo_Muted)
    @Nullable
    protected View mutedView;

    private final int indexVideo = flipper.indexOfChild(videoView);
    private final int indexName = flipper.indexOfChild(nameView);

    public ParticipantVideoViewHolder(View view) {
        super(view);
        init();
    }

    /**
     * Empty hook that the constructor calls last, for subclasses to extend.
     */
    protected void init() {

    }

    public VideoView getVideoView() {
        return videoView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public void showVideo() {
        flipper.setDisplayedChild(indexVideo);
    }

    public void showName() {
        flipper.setDisplayedChild(indexName);

    }

    public void showMuted() {
        if (mutedView != null) {
            mutedView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMuted() {
        if (mutedView != null) {
            mutedView.setVisibility(View.GONE);
        }
    }
}
