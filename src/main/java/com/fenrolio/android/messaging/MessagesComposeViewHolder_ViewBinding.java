/*
 * Connects the compose holder to its layout: the constructor finds each view by id in source and
 * stores it in the matching public field, and unbind sets all those fields back to null.
 * findRequiredView and findRequiredViewAsType throw when an id is missing, and the AsType form
 * also checks that the view has the stated class. The holder's constructor reads composeFlipper
 * and its children, so this binding has to finish before that code runs.
 */
package com.fenrolio.android.messaging;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.AudioPlaybackView;

public class MessagesComposeViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind call can be detected.
   */
  private MessagesComposeViewHolder target;

  /**
   * Fields that need a concrete type, such as the flipper, EditText, TextView and
   * AudioPlaybackView, use the typed lookup; the rest stay plain View.
   */
  public MessagesComposeViewHolder_ViewBinding(MessagesComposeViewHolder target, View source) {
    this.target = target;

    target.photoButton = Utils.findRequiredView(source, R.id.messages_compose_photo_button, "field 'photoButton'");
    target.clearButton = Utils.findRequiredView(source, R.id.messages_compose_clear, "field 'clearButton'");
    target.composeFlipper = Utils.findRequiredViewAsType(source, R.id.messages_compose_flipper, "field 'composeFlipper'", ViewFlipper.class);
    target.audioContainer = Utils.findRequiredView(source, R.id.messages_compose_audioContainer, "field 'audioContainer'");
    target.audioRecordingDot = Utils.findRequiredView(source, R.id.messages_compose_audioRecordingDot, "field 'audioRecordingDot'");
    target.audioRecordingTime = Utils.findRequiredViewAsType(source, R.id.messages_compose_audioRecordingTime, "field 'audioRecordingTime'", TextView.class);
    target.composeBox = Utils.findRequiredViewAsType(source, R.id.messages_compose_box, "field 'composeBox'", EditText.class);
    target.playbackContainer = Utils.findRequiredViewAsType(source, R.id.messages_compose_playbackContainer, "field 'playbackContainer'", AudioPlaybackView.class);
    target.releaseToCancel = Utils.findRequiredView(source, R.id.messages_compose_releaseToCancel, "field 'releaseToCancel'");
    target.audioButton = Utils.findRequiredView(source, R.id.messages_compose_voiceButton, "field 'audioButton'");
    target.audioButtonPressed = Utils.findRequiredView(source, R.id.messages_compose_voiceButtonPressed, "field 'audioButtonPressed'");
    target.audioButtonFill = Utils.findRequiredView(source, R.id.messages_compose_voiceButtonFill, "field 'audioButtonFill'");
    target.audioHint = Utils.findRequiredView(source, R.id.messages_audioHint, "field 'audioHint'");
    target.sendButton = Utils.findRequiredView(source, R.id.messages_compose_send_button, "field 'sendButton'");
  }

  /**
   * Callable only once per binding. The target reference is cleared before its fields, so a
   * repeated call fails at the null check.
   */
  @Override
  public void unbind() {
    MessagesComposeViewHolder target = this.target;
    // A second unbind throws IllegalStateException instead of clearing fields silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoButton = null;
    target.clearButton = null;
    target.composeFlipper = null;
    target.audioContainer = null;
    target.audioRecordingDot = null;
    target.audioRecordingTime = null;
    target.composeBox = null;
    target.playbackContainer = null;
    target.releaseToCancel = null;
    target.audioButton = null;
    target.audioButtonPressed = null;
    target.audioButtonFill = null;
    target.audioHint = null;
    target.sendButton = null;
  }
}
