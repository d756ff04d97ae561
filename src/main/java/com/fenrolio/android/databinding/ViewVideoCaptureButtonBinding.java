/*
 * Binds the three shape views of a video capture button layout (a red circle, a white circle and a
 * white square) to fields. The inflate method attaches the layout's views to a required parent and
 * binds against that parent, which then becomes the root. The bind method finds each shape in
 * order. If any one is missing, it stops and throws an exception naming that ID.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewVideoCaptureButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * The three shape fields are typed as plain View, so callers get only the base View API on them,
   * such as visibility, alpha and scale.
   */
  @NonNull
  public final View viewVideoCaptureButtonRedCircle;

  @NonNull
  public final View viewVideoCaptureButtonWhiteCircle;

  @NonNull
  public final View viewVideoCaptureButtonWhiteSquare;

  private ViewVideoCaptureButtonBinding(@NonNull View rootView,
      @NonNull View viewVideoCaptureButtonRedCircle,
      @NonNull View viewVideoCaptureButtonWhiteCircle,
      @NonNull View viewVideoCaptureButtonWhiteSquare) {
    this.rootView = rootView;
    this.viewVideoCaptureButtonRedCircle = viewVideoCaptureButtonRedCircle;
    this.viewVideoCaptureButtonWhiteCircle = viewVideoCaptureButtonWhiteCircle;
    this.viewVideoCaptureButtonWhiteSquare = viewVideoCaptureButtonWhiteSquare;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoCaptureButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is refused explicitly because it also becomes the root that bind searches.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The layout's views are added straight into parent, and the inflater's return value is not
    // used.
    inflater.inflate(R.layout.view_video_capture_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewVideoCaptureButtonBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that was not found.
    int id;
    // Each lookup overwrites id before it runs, so if the white circle is missing, id holds that
    // circle's ID and the white square is never searched.
    missingId: {
      id = R.id.view_videoCaptureButton_redCircle;
      View viewVideoCaptureButtonRedCircle = ViewBindings.findChildViewById(rootView, id);
      if (viewVideoCaptureButtonRedCircle == null) {
        break missingId;
      }

      id = R.id.view_videoCaptureButton_whiteCircle;
      View viewVideoCaptureButtonWhiteCircle = ViewBindings.findChildViewById(rootView, id);
      if (viewVideoCaptureButtonWhiteCircle == null) {
        break missingId;
      }

      id = R.id.view_videoCaptureButton_whiteSquare;
      View viewVideoCaptureButtonWhiteSquare = ViewBindings.findChildViewById(rootView, id);
      if (viewVideoCaptureButtonWhiteSquare == null) {
        break missingId;
      }

      return new ViewVideoCaptureButtonBinding(rootView, viewVideoCaptureButtonRedCircle,
          viewVideoCaptureButtonWhiteCircle, viewVideoCaptureButtonWhiteSquare);
    }
    // This code runs only after a break. getResourceName renders the failing ID as text for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
