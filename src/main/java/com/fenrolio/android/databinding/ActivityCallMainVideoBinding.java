/*
 * Binds the activity_call_main_video layout, whose root is a FrameLayout, and exposes four of its
 * descendants: a ViewFlipper, a TextView, a Twilio VideoView and an inner FrameLayout. The inflate
 * overloads build the tree and delegate to bind. bind looks the four IDs up in order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.twilio.video.VideoView;

public final class ActivityCallMainVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewFlipper CallingParticipantVideoFlipper;

  @NonNull
  public final TextView CallingParticipantVideoName;

  @NonNull
  public final VideoView CallingParticipantVideoVideo;

  /**
   * A child FrameLayout found by ID. It is a separate object from the FrameLayout root returned by
   * getRoot.
   */
  @NonNull
  public final FrameLayout primaryVideoView;

  private ActivityCallMainVideoBinding(@NonNull FrameLayout rootView,
      @NonNull ViewFlipper CallingParticipantVideoFlipper,
      @NonNull TextView CallingParticipantVideoName, @NonNull VideoView CallingParticipantVideoVideo,
      @NonNull FrameLayout primaryVideoView) {
    this.rootView = rootView;
    this.CallingParticipantVideoFlipper = CallingParticipantVideoFlipper;
    this.CallingParticipantVideoName = CallingParticipantVideoName;
    this.CallingParticipantVideoVideo = CallingParticipantVideoVideo;
    this.primaryVideoView = primaryVideoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallMainVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallMainVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only shapes the LayoutParams. It must be non-null when attachToParent is true,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_call_main_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallMainVideoBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last looked-up ID, so after a break it names the missing view. For example, a
    // layout that contains the flipper and the name but lacks Calling_ParticipantVideo_Video stops
    // there with that ID and never checks primary_video_view.
    missingId: {
      id = R.id.Calling_ParticipantVideo_Flipper;
      ViewFlipper CallingParticipantVideoFlipper = ViewBindings.findChildViewById(rootView, id);
      if (CallingParticipantVideoFlipper == null) {
        break missingId;
      }

      id = R.id.Calling_ParticipantVideo_Name;
      TextView CallingParticipantVideoName = ViewBindings.findChildViewById(rootView, id);
      if (CallingParticipantVideoName == null) {
        break missingId;
      }

      id = R.id.Calling_ParticipantVideo_Video;
      VideoView CallingParticipantVideoVideo = ViewBindings.findChildViewById(rootView, id);
      if (CallingParticipantVideoVideo == null) {
        break missingId;
      }

      id = R.id.primary_video_view;
      FrameLayout primaryVideoView = ViewBindings.findChildViewById(rootView, id);
      if (primaryVideoView == null) {
        break missingId;
      }

      // Even with all four children present, this cast throws a ClassCastException if the root
      // passed to bind is not a FrameLayout.
      return new ActivityCallMainVideoBinding((FrameLayout) rootView, CallingParticipantVideoFlipper,
          CallingParticipantVideoName, CallingParticipantVideoVideo, primaryVideoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
