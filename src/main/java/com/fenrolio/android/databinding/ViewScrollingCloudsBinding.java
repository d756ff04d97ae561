/*
 * Gives typed access to three cloud ImageViews in the view_scrolling_clouds layout, whose root is
 * a FrameLayout. inflate creates a standalone root and attaches it to a parent only when asked.
 * bind resolves birdCloud, cornerCloud and doubleClouds in that order before casting the root.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewScrollingCloudsBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so getRoot can return it without a cast; bind performs that cast once all
   * three children are found.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView viewScrollingCloudsBirdCloud;

  @NonNull
  public final ImageView viewScrollingCloudsCornerCloud;

  @NonNull
  public final ImageView viewScrollingCloudsDoubleClouds;

  private ViewScrollingCloudsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView viewScrollingCloudsBirdCloud,
      @NonNull ImageView viewScrollingCloudsCornerCloud,
      @NonNull ImageView viewScrollingCloudsDoubleClouds) {
    this.rootView = rootView;
    this.viewScrollingCloudsBirdCloud = viewScrollingCloudsBirdCloud;
    this.viewScrollingCloudsCornerCloud = viewScrollingCloudsCornerCloud;
    this.viewScrollingCloudsDoubleClouds = viewScrollingCloudsDoubleClouds;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewScrollingCloudsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so nothing is attached and the root's layout attributes
    // have no parent to produce layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewScrollingCloudsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the root is added below with
    // a separate addView call, which throws if parent is null.
    View root = inflater.inflate(R.layout.view_scrolling_clouds, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewScrollingCloudsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.view_scrollingClouds_birdCloud;
      ImageView viewScrollingCloudsBirdCloud = ViewBindings.findChildViewById(rootView, id);
      if (viewScrollingCloudsBirdCloud == null) {
        break missingId;
      }

      id = R.id.view_scrollingClouds_cornerCloud;
      ImageView viewScrollingCloudsCornerCloud = ViewBindings.findChildViewById(rootView, id);
      if (viewScrollingCloudsCornerCloud == null) {
        break missingId;
      }

      id = R.id.view_scrollingClouds_doubleClouds;
      ImageView viewScrollingCloudsDoubleClouds = ViewBindings.findChildViewById(rootView, id);
      if (viewScrollingCloudsDoubleClouds == null) {
        break missingId;
      }

      // A root that holds all three ids but is not a FrameLayout passes the lookups and then
      // throws ClassCastException on this cast.
      return new ViewScrollingCloudsBinding((FrameLayout) rootView, viewScrollingCloudsBirdCloud,
          viewScrollingCloudsCornerCloud, viewScrollingCloudsDoubleClouds);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
