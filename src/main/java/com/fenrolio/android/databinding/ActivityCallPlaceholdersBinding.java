/*
 * Binds the activity_call_placeholders layout: a FrameLayout root with two pairs of a LinearLayout
 * container and an ImageView, labelled first and last participant. The inflate overloads inflate
 * R.layout.activity_call_placeholders and pass the root to bind. bind checks the four IDs in a
 * fixed order and constructs the binding only when all are present; otherwise it throws a
 * NullPointerException naming the missing ID.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ActivityCallPlaceholdersBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Containers and images are separate fields, each found independently by ID. bind does not check
   * how they are nested relative to each other.
   */
  @NonNull
  public final LinearLayout callActivityFirstParticipantContainer;

  @NonNull
  public final ImageView callActivityFirstParticipantImage;

  @NonNull
  public final LinearLayout callActivityLastParticipantContainer;

  @NonNull
  public final ImageView callActivityLastParticipantImage;

  /**
   * Only stores references; all null checks happen in bind before this is called.
   */
  private ActivityCallPlaceholdersBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout callActivityFirstParticipantContainer,
      @NonNull ImageView callActivityFirstParticipantImage,
      @NonNull LinearLayout callActivityLastParticipantContainer,
      @NonNull ImageView callActivityLastParticipantImage) {
    this.rootView = rootView;
    this.callActivityFirstParticipantContainer = callActivityFirstParticipantContainer;
    this.callActivityFirstParticipantImage = callActivityFirstParticipantImage;
    this.callActivityLastParticipantContainer = callActivityLastParticipantContainer;
    this.callActivityLastParticipantImage = callActivityLastParticipantImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallPlaceholdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallPlaceholdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since the root is attached with a
    // direct addView call afterwards.
    View root = inflater.inflate(R.layout.activity_call_placeholders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallPlaceholdersBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is first container, first image, last container, last image. If, say, both
    // first views exist but callActivity_lastParticipantContainer does not, id holds that ID at
    // the break and the last image is never searched.
    missingId: {
      id = R.id.callActivity_firstParticipantContainer;
      LinearLayout callActivityFirstParticipantContainer = ViewBindings.findChildViewById(rootView, id);
      if (callActivityFirstParticipantContainer == null) {
        break missingId;
      }

      id = R.id.callActivity_firstParticipantImage;
      ImageView callActivityFirstParticipantImage = ViewBindings.findChildViewById(rootView, id);
      if (callActivityFirstParticipantImage == null) {
        break missingId;
      }

      id = R.id.callActivity_lastParticipantContainer;
      LinearLayout callActivityLastParticipantContainer = ViewBindings.findChildViewById(rootView, id);
      if (callActivityLastParticipantContainer == null) {
        break missingId;
      }

      id = R.id.callActivity_lastParticipantImage;
      ImageView callActivityLastParticipantImage = ViewBindings.findChildViewById(rootView, id);
      if (callActivityLastParticipantImage == null) {
        break missingId;
      }

      return new ActivityCallPlaceholdersBinding((FrameLayout) rootView,
          callActivityFirstParticipantContainer, callActivityFirstParticipantImage,
          callActivityLastParticipantContainer, callActivityLastParticipantImage);
    }
    // getResourceName turns the integer ID back into its package:id/entry name, so the exception
    // message identifies the view from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
