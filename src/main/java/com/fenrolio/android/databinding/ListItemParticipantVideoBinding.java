/*
 * Binds the list_item_participant_video card, whose CardView root holds a ViewFlipper, an
 * ImageView, a TextView and a Twilio VideoView. inflate turns the layout into views and passes the
 * root to bind. bind finds the four children by id and fails on the first one that is absent.
 * Otherwise it returns a binding that holds them in public final fields.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.twilio.video.VideoView;

public final class ListItemParticipantVideoBinding implements ViewBinding {
  private final CardView rootView;

  public final ViewFlipper CallingParticipantVideoFlipper;

  public final ImageView CallingParticipantVideoMuted;

  public final TextView CallingParticipantVideoName;

  public final VideoView CallingParticipantVideoVideo;

  /**
   * Reached only from bind, once all four lookups have returned non-null views.
   */
  private ListItemParticipantVideoBinding(CardView rootView,
      ViewFlipper CallingParticipantVideoFlipper, ImageView CallingParticipantVideoMuted,
      TextView CallingParticipantVideoName, VideoView CallingParticipantVideoVideo) {
    this.rootView = rootView;
    this.CallingParticipantVideoFlipper = CallingParticipantVideoFlipper;
    this.CallingParticipantVideoMuted = CallingParticipantVideoMuted;
    this.CallingParticipantVideoName = CallingParticipantVideoName;
    this.CallingParticipantVideoVideo = CallingParticipantVideoVideo;
  }

  @Override
  public CardView getRoot() {
    return rootView;
  }

  public static ListItemParticipantVideoBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater keeps the parent's layout params while leaving attachment to the
   * explicit addView. That call needs a non-null parent when attachToParent is true.
   */
  public static ListItemParticipantVideoBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_participant_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id before searching, so whichever lookup fails leaves its own id behind for
   * the error path. For example, if the flipper and ImageView are found but
   * Calling_ParticipantVideo_Name is not, id is left at that id and the video lookup never runs.
   */
  public static ListItemParticipantVideoBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.Calling_ParticipantVideo_Flipper;
      ViewFlipper CallingParticipantVideoFlipper = ViewBindings.findChildViewById(rootView, id);
      if (CallingParticipantVideoFlipper == null) {
        break missingId;
      }

      id = R.id.Calling_ParticipantVideo_Muted;
      ImageView CallingParticipantVideoMuted = ViewBindings.findChildViewById(rootView, id);
      if (CallingParticipantVideoMuted == null) {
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

      // Casting the root to CardView throws ClassCastException for any other root type.
      return new ListItemParticipantVideoBinding((CardView) rootView, CallingParticipantVideoFlipper,
          CallingParticipantVideoMuted, CallingParticipantVideoName, CallingParticipantVideoVideo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
