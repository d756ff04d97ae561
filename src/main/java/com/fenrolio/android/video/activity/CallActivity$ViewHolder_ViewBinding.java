/*
 * Fills every view field of CallActivity.ViewHolder from the call screen layout and clears them
 * all again on unbind. The constructor resolves each id against the source view.
 * Utils.findRequiredView throws when the id is absent, and the AsType variant also casts to the
 * given class, so a layout that drops or retypes one of these views fails while binding rather
 * than at first use. unbind nulls its own target before the fields, so a second call throws
 * instead of running twice.
 */
package com.fenrolio.android.video.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.R;
import com.twilio.video.VideoView;

public class CallActivity$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; set by the constructor and nulled by unbind, which is how a repeated
   * unbind is detected.
   */
  private CallActivity.ViewHolder target;

  /**
   * The source must already hold the call layout; every lookup below is required, so one missing
   * id stops the whole binding.
   */
  public CallActivity$ViewHolder_ViewBinding(CallActivity.ViewHolder target, View source) {
    this.target = target;

    target.selfVideoContainer = Utils.findRequiredView(source, R.id.callActivity_video_selfContainer, "field 'selfVideoContainer'");
    // Lookups with a class argument also check the view's type: selfVideoView has to be the
    // VideoView that CallActivity attaches to the local video track as a sink.
    target.selfVideoView = Utils.findRequiredViewAsType(source, R.id.callActivity_video_self, "field 'selfVideoView'", VideoView.class);
    target.selfVideoFlipper = Utils.findRequiredViewAsType(source, R.id.callActivity_video_selfFlipper, "field 'selfVideoFlipper'", ViewFlipper.class);
    target.selfName = Utils.findRequiredViewAsType(source, R.id.callActivity_video_selfName, "field 'selfName'", TextView.class);
    target.selfMutedView = Utils.findRequiredView(source, R.id.callActivity_video_selfMuted, "field 'selfMutedView'");
    // primaryVideoView must be a FrameLayout because CallActivity hands it to a
    // ParticipantVideoViewHolder for the speaker's video.
    target.primaryVideoView = Utils.findRequiredViewAsType(source, R.id.primary_video_view, "field 'primaryVideoView'", FrameLayout.class);
    target.otherVideoOuter = Utils.findRequiredView(source, R.id.callActivity_otherVideo_outerContainer, "field 'otherVideoOuter'");
    target.otherVideoInner = Utils.findRequiredView(source, R.id.callActivity_otherVideo_innerContainer, "field 'otherVideoInner'");
    // otherParticipantsLayout must be a VideoViewLayout, the class CallActivity binds to the
    // speaking tracker and asks for its number of video views.
    target.otherParticipantsLayout = Utils.findRequiredViewAsType(source, R.id.callActivity_otherParticipantsLayout, "field 'otherParticipantsLayout'", VideoViewLayout.class);
    target.videoStatus = Utils.findRequiredViewAsType(source, R.id.callActivity_status_video, "field 'videoStatus'", TextView.class);
    target.firstParticipantContainer = Utils.findRequiredView(source, R.id.callActivity_firstParticipantContainer, "field 'firstParticipantContainer'");
    target.firstParticipantImage = Utils.findRequiredView(source, R.id.callActivity_firstParticipantImage, "field 'firstParticipantImage'");
    target.lastParticipantContainer = Utils.findRequiredView(source, R.id.callActivity_lastParticipantContainer, "field 'lastParticipantContainer'");
    target.lastParticipantImage = Utils.findRequiredView(source, R.id.callActivity_lastParticipantImage, "field 'lastParticipantImage'");
    target.videoAudioMuted = Utils.findRequiredView(source, R.id.callActivity_video_audioMuted, "field 'videoAudioMuted'");
    target.bottomButtons = Utils.findRequiredView(source, R.id.callActivity_bottomButtons, "field 'bottomButtons'");
    // connectActionFab and addParticipantActionFab are extended buttons while the other action
    // buttons are plain FloatingActionButtons; these classes must match the field types in
    // CallActivity.ViewHolder.
    target.connectActionFab = Utils.findRequiredViewAsType(source, R.id.connect_action_fab, "field 'connectActionFab'", ExtendedFloatingActionButton.class);
    target.switchCameraActionFab = Utils.findRequiredViewAsType(source, R.id.switch_camera_action_fab, "field 'switchCameraActionFab'", FloatingActionButton.class);
    target.localVideoActionFab = Utils.findRequiredViewAsType(source, R.id.local_video_action_fab, "field 'localVideoActionFab'", FloatingActionButton.class);
    target.addParticipantActionFab = Utils.findRequiredViewAsType(source, R.id.add_participant_action_fab, "field 'addParticipantActionFab'", ExtendedFloatingActionButton.class);
    // audioFlipper is the parent that CallActivity.ViewHolder searches for the indexes of
    // speakerphoneToggleFab and audioSwitchFab, so both buttons must be its direct children.
    target.audioFlipper = Utils.findRequiredViewAsType(source, R.id.callActivity_audioFlipper, "field 'audioFlipper'", ViewFlipper.class);
    target.speakerphoneToggleFab = Utils.findRequiredViewAsType(source, R.id.callActivity_speakerphoneToggleFab, "field 'speakerphoneToggleFab'", FloatingActionButton.class);
    target.audioSwitchFab = Utils.findRequiredViewAsType(source, R.id.callActivity_audioSwitchFab, "field 'audioSwitchFab'", FloatingActionButton.class);
    target.muteActionFab = Utils.findRequiredViewAsType(source, R.id.mute_action_fab, "field 'muteActionFab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    CallActivity.ViewHolder target = this.target;
    // Guards against a double unbind; the target is read into a local first so the field can be
    // nulled before the views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing every view reference lets the holder outlive the view hierarchy without keeping
    // those views reachable through it.
    target.selfVideoContainer = null;
    target.selfVideoView = null;
    target.selfVideoFlipper = null;
    target.selfName = null;
    target.selfMutedView = null;
    target.primaryVideoView = null;
    target.otherVideoOuter = null;
    target.otherVideoInner = null;
    target.otherParticipantsLayout = null;
    target.videoStatus = null;
    target.firstParticipantContainer = null;
    target.firstParticipantImage = null;
    target.lastParticipantContainer = null;
    target.lastParticipantImage = null;
    target.videoAudioMuted = null;
    target.bottomButtons = null;
    target.connectActionFab = null;
    target.switchCameraActionFab = null;
    target.localVideoActionFab = null;
    target.addParticipantActionFab = null;
    target.audioFlipper = null;
    target.speakerphoneToggleFab = null;
    target.audioSwitchFab = null;
    target.muteActionFab = null;
  }
}
