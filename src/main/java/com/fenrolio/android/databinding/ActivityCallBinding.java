/*
 * Wraps the inflated activity_call layout, whose root is a RelativeLayout, and exposes eighteen of
 * its descendant views as typed final fields so callers avoid repeated lookups. Either inflate
 * overload builds the view tree from R.layout.activity_call and hands the root to bind. bind
 * searches the tree for each required ID in a fixed order and passes all results to the private
 * constructor. If any ID is absent, bind throws a NullPointerException naming that ID instead of
 * returning a partly filled binding. Every field is final and assigned once, so a binding stays
 * tied to the tree it was built from.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrolio.android.R;
import com.fenrolio.android.video.activity.VideoViewLayout;
import com.twilio.video.VideoView;

public final class ActivityCallBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. Its static type is RelativeLayout because bind
   * casts the root to that type, so a layout with a different root class fails there with a
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton addParticipantActionFab;

  @NonNull
  public final ViewFlipper callActivityAudioFlipper;

  @NonNull
  public final FloatingActionButton callActivityAudioSwitchFab;

  @NonNull
  public final LinearLayout callActivityBottomButtons;

  /**
   * Typed as the app's own VideoViewLayout, so the layout must declare that class or a subclass
   * under this ID. Otherwise bind fails with a ClassCastException when it stores the view it
   * found.
   */
  @NonNull
  public final VideoViewLayout callActivityOtherParticipantsLayout;

  @NonNull
  public final LinearLayout callActivityOtherVideoInnerContainer;

  @NonNull
  public final FrameLayout callActivityOtherVideoOuterContainer;

  @NonNull
  public final FloatingActionButton callActivitySpeakerphoneToggleFab;

  @NonNull
  public final ImageView callActivityVideoAudioMuted;

  /**
   * This VideoView is the Twilio Video class, not android.widget.VideoView, as the import shows.
   */
  @NonNull
  public final VideoView callActivityVideoSelf;

  @NonNull
  public final CardView callActivityVideoSelfContainer;

  @NonNull
  public final ViewFlipper callActivityVideoSelfFlipper;

  @NonNull
  public final ImageView callActivityVideoSelfMuted;

  @NonNull
  public final TextView callActivityVideoSelfName;

  @NonNull
  public final ExtendedFloatingActionButton connectActionFab;

  @NonNull
  public final FloatingActionButton localVideoActionFab;

  @NonNull
  public final FloatingActionButton muteActionFab;

  @NonNull
  public final FloatingActionButton switchCameraActionFab;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null. It only stores references and does no lookups of its own.
   */
  private ActivityCallBinding(@NonNull RelativeLayout rootView,
      @NonNull ExtendedFloatingActionButton addParticipantActionFab,
      @NonNull ViewFlipper callActivityAudioFlipper,
      @NonNull FloatingActionButton callActivityAudioSwitchFab,
      @NonNull LinearLayout callActivityBottomButtons,
      @NonNull VideoViewLayout callActivityOtherParticipantsLayout,
      @NonNull LinearLayout callActivityOtherVideoInnerContainer,
      @NonNull FrameLayout callActivityOtherVideoOuterContainer,
      @NonNull FloatingActionButton callActivitySpeakerphoneToggleFab,
      @NonNull ImageView callActivityVideoAudioMuted, @NonNull VideoView callActivityVideoSelf,
      @NonNull CardView callActivityVideoSelfContainer,
      @NonNull ViewFlipper callActivityVideoSelfFlipper,
      @NonNull ImageView callActivityVideoSelfMuted, @NonNull TextView callActivityVideoSelfName,
      @NonNull ExtendedFloatingActionButton connectActionFab,
      @NonNull FloatingActionButton localVideoActionFab,
      @NonNull FloatingActionButton muteActionFab,
      @NonNull FloatingActionButton switchCameraActionFab) {
    this.rootView = rootView;
    this.addParticipantActionFab = addParticipantActionFab;
    this.callActivityAudioFlipper = callActivityAudioFlipper;
    this.callActivityAudioSwitchFab = callActivityAudioSwitchFab;
    this.callActivityBottomButtons = callActivityBottomButtons;
    this.callActivityOtherParticipantsLayout = callActivityOtherParticipantsLayout;
    this.callActivityOtherVideoInnerContainer = callActivityOtherVideoInnerContainer;
    this.callActivityOtherVideoOuterContainer = callActivityOtherVideoOuterContainer;
    this.callActivitySpeakerphoneToggleFab = callActivitySpeakerphoneToggleFab;
    this.callActivityVideoAudioMuted = callActivityVideoAudioMuted;
    this.callActivityVideoSelf = callActivityVideoSelf;
    this.callActivityVideoSelfContainer = callActivityVideoSelfContainer;
    this.callActivityVideoSelfFlipper = callActivityVideoSelfFlipper;
    this.callActivityVideoSelfMuted = callActivityVideoSelfMuted;
    this.callActivityVideoSelfName = callActivityVideoSelfName;
    this.connectActionFab = connectActionFab;
    this.localVideoActionFab = localVideoActionFab;
    this.muteActionFab = muteActionFab;
    this.switchCameraActionFab = switchCameraActionFab;
  }

  /**
   * The covariant return type narrows ViewBinding's View to RelativeLayout, so callers get
   * layout-specific methods without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the inflater builds no LayoutParams for
    // the root and drops the root's XML layout_ attributes until the caller adds it to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build LayoutParams suited to that parent while
    // leaving the attach step to the next lines. When attachToParent is true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegating to bind keeps the ID checks in one place for both overloads and for any view tree
    // inflated some other way.
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID of the lookup
    // that failed, which the code after the block turns into a resource name.
    int id;
    // Each lookup sets id first, then breaks out of this block on null, so the first missing view
    // in this order is the one reported and the later lookups are skipped. For example, if the
    // add-participant fab is found but callActivity_audioFlipper is not, id still equals
    // R.id.callActivity_audioFlipper when control reaches the throw.
    missingId: {
      id = R.id.add_participant_action_fab;
      // ViewBindings.findChildViewById searches only the descendants of rootView, never rootView
      // itself, and returns null when none matches. Its generic result is cast to the declared
      // type at this assignment.
      ExtendedFloatingActionButton addParticipantActionFab = ViewBindings.findChildViewById(rootView, id);
      if (addParticipantActionFab == null) {
        break missingId;
      }

      id = R.id.callActivity_audioFlipper;
      ViewFlipper callActivityAudioFlipper = ViewBindings.findChildViewById(rootView, id);
      if (callActivityAudioFlipper == null) {
        break missingId;
      }

      id = R.id.callActivity_audioSwitchFab;
      FloatingActionButton callActivityAudioSwitchFab = ViewBindings.findChildViewById(rootView, id);
      if (callActivityAudioSwitchFab == null) {
        break missingId;
      }

      id = R.id.callActivity_bottomButtons;
      LinearLayout callActivityBottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (callActivityBottomButtons == null) {
        break missingId;
      }

      id = R.id.callActivity_otherParticipantsLayout;
      VideoViewLayout callActivityOtherParticipantsLayout = ViewBindings.findChildViewById(rootView, id);
      if (callActivityOtherParticipantsLayout == null) {
        break missingId;
      }

      id = R.id.callActivity_otherVideo_innerContainer;
      LinearLayout callActivityOtherVideoInnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (callActivityOtherVideoInnerContainer == null) {
        break missingId;
      }

      id = R.id.callActivity_otherVideo_outerContainer;
      FrameLayout callActivityOtherVideoOuterContainer = ViewBindings.findChildViewById(rootView, id);
      if (callActivityOtherVideoOuterContainer == null) {
        break missingId;
      }

      id = R.id.callActivity_speakerphoneToggleFab;
      FloatingActionButton callActivitySpeakerphoneToggleFab = ViewBindings.findChildViewById(rootView, id);
      if (callActivitySpeakerphoneToggleFab == null) {
        break missingId;
      }

      id = R.id.callActivity_video_audioMuted;
      ImageView callActivityVideoAudioMuted = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoAudioMuted == null) {
        break missingId;
      }

      id = R.id.callActivity_video_self;
      VideoView callActivityVideoSelf = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoSelf == null) {
        break missingId;
      }

      id = R.id.callActivity_video_selfContainer;
      CardView callActivityVideoSelfContainer = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoSelfContainer == null) {
        break missingId;
      }

      id = R.id.callActivity_video_selfFlipper;
      ViewFlipper callActivityVideoSelfFlipper = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoSelfFlipper == null) {
        break missingId;
      }

      id = R.id.callActivity_video_selfMuted;
      ImageView callActivityVideoSelfMuted = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoSelfMuted == null) {
        break missingId;
      }

      id = R.id.callActivity_video_selfName;
      TextView callActivityVideoSelfName = ViewBindings.findChildViewById(rootView, id);
      if (callActivityVideoSelfName == null) {
        break missingId;
      }

      id = R.id.connect_action_fab;
      ExtendedFloatingActionButton connectActionFab = ViewBindings.findChildViewById(rootView, id);
      if (connectActionFab == null) {
        break missingId;
      }

      id = R.id.local_video_action_fab;
      FloatingActionButton localVideoActionFab = ViewBindings.findChildViewById(rootView, id);
      if (localVideoActionFab == null) {
        break missingId;
      }

      id = R.id.mute_action_fab;
      FloatingActionButton muteActionFab = ViewBindings.findChildViewById(rootView, id);
      if (muteActionFab == null) {
        break missingId;
      }

      id = R.id.switch_camera_action_fab;
      FloatingActionButton switchCameraActionFab = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraActionFab == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. The cast still requires the view passed
      // to bind to be a RelativeLayout.
      return new ActivityCallBinding((RelativeLayout) rootView, addParticipantActionFab,
          callActivityAudioFlipper, callActivityAudioSwitchFab, callActivityBottomButtons,
          callActivityOtherParticipantsLayout, callActivityOtherVideoInnerContainer,
          callActivityOtherVideoOuterContainer, callActivitySpeakerphoneToggleFab,
          callActivityVideoAudioMuted, callActivityVideoSelf, callActivityVideoSelfContainer,
          callActivityVideoSelfFlipper, callActivityVideoSelfMuted, callActivityVideoSelfName,
          connectActionFab, localVideoActionFab, muteActionFab, switchCameraActionFab);
    }
    // The local named missingId does not clash with the label of the same name, because Java keeps
    // labels and variables in separate namespaces. getResourceName returns the package-qualified
    // name in the form package:id/entry, so the message names the view as written in the layout
    // rather than as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null is what lets bind and both inflate overloads keep
    // their @NonNull results.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
