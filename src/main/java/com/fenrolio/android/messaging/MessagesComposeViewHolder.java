/*
 * Holds the views of the message compose bar and switches between them. A ViewFlipper shows one of
 * four panes: the text box, the recording indicator, audio playback, or the release-to-cancel
 * hint. The send and voice buttons are shown one at a time, and so are the photo and clear
 * buttons. The pane indexes are read once in the constructor from the bound fields, so those
 * fields must be set by the time super(activity) returns.
 */
package com.fenrolio.android.messaging;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.AudioPlaybackView;
import com.fenrolio.android.ui.ViewHolder;

public class MessagesComposeViewHolder extends ViewHolder {
    /**
     * The four pane indexes are cached child positions in composeFlipper. indexOfChild gives -1
     * for a view that is not a direct child of the flipper.
     */
    private final int indexComposeText;
    private final int indexComposeAudio;
    private final int indexPlayback;
    private final int indexReleaseToCancel;

    @BindView(R.id.messages_compose_photo_button)
    public View photoButton;
    @BindView(R.id.messages_compose_clear)
    public View clearButton;

    @BindView(R.id.messages_compose_flipper)
    public ViewFlipper composeFlipper;

    @BindView(R.id.messages_compose_audioContainer)
    public View audioContainer;
    @BindView(R.id.messages_compose_audioRecordingDot)
    public View audioRecordingDot;
    @BindView(R.id.messages_compose_audioRecordingTime)
    public TextView audioRecordingTime;
    @BindView(R.id.messages_compose_box)
    public EditText composeBox;
    @BindView(R.id.messages_compose_playbackContainer)
    public AudioPlaybackView playbackContainer;
    @BindView(R.id.messages_compose_releaseToCancel)
    public View releaseToCancel;

    @BindView(R.id.messages_compose_voiceButton)
    public View audioButton;
    @BindView(R.id.messages_compose_voiceButtonPressed)
    public View audioButtonPressed;
    @BindView(R.id.messages_compose_voiceButtonFill)
    public View audioButtonFill;
    @BindView(R.id.messages_audioHint)
    public View audioHint;

    @BindView(R.id.messages_compose_send_button)
    public View sendButton;

    /**
     * Set by the owner. It must be the same watcher that was added to composeBox, or
     * setComposeBoxTextQuietly cannot detach it.
     */
    public TextWatcher composeBoxTextWatcher;

    public MessagesComposeViewHolder(Activity activity) {
        super(activity);

        // The indexes come from the layout and not from fixed numbers, so reordering the flipper's
        // children in XML keeps the flip methods correct.
        indexComposeText = composeFlipper.indexOfChild(composeBox);
        indexComposeAudio = composeFlipper.indexOfChild(audioContainer);
        indexPlayback = composeFlipper.indexOfChild(playbackContainer);
        indexReleaseToCancel = composeFlipper.indexOfChild(releaseToCancel);
    }

    public void flipToComposeText() {
        composeFlipper.setDisplayedChild(indexComposeText);
    }

    public void flipToComposeAudio() {
        composeFlipper.setDisplayedChild(indexComposeAudio);
    }

    public void flipToPlayback() {
        composeFlipper.setDisplayedChild(indexPlayback);
    }

    public void flipToReleaseToCancel() {
        composeFlipper.setDisplayedChild(indexReleaseToCancel);
    }

    /**
     * Each show method makes one view visible and sets its partner to GONE, so the two buttons
     * never appear together.
     */
    public void showSendButton() {
        sendButton.setVisibility(View.VISIBLE);
        audioButton.setVisibility(View.GONE);
    }

    public void showAudioButton() {
        audioButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    public void showPhotoButton() {
        photoButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
    }

    public void showClearButton() {
        clearButton.setVisibility(View.VISIBLE);
        photoButton.setVisibility(View.GONE);
    }

    /**
     * Detaches the watcher, sets the text, then adds the watcher back, so setting the text does
     * not trigger the watcher's callbacks.
     */
    public void setComposeBoxTextQuietly(String text) {
        composeBox.removeTextChangedListener(composeBoxTextWatcher);
        composeBox.setText(text);
        composeBox.addTextChangedListener(composeBoxTextWatcher);
    }
}
