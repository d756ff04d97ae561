/*
 * Gives typed access to nine views of the view_media_preview_image_view layout: seven ImageViews,
 * one ProgressBar and one ViewFlipper. inflate adds the layout into a required parent and binds
 * that parent as the root, so the binding has no separate top-level view of its own. bind resolves
 * the ids in a fixed order, starting with downloading and ending with uploading, and constructs
 * the binding only after all nine are found. The first absent id in that order is reported in a
 * NullPointerException, and no partial binding is returned.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewMediaPreviewImageViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView mediaPreviewImageViewDownloading;

  @NonNull
  public final ImageView mediaPreviewImageViewImage;

  @NonNull
  public final ProgressBar mediaPreviewImageViewLoading;

  @NonNull
  public final ImageView mediaPreviewImageViewNonRenderable;

  /**
   * The flipper is held as a plain ViewFlipper; nothing in this class selects which overlay child
   * it shows.
   */
  @NonNull
  public final ViewFlipper mediaPreviewImageViewOverlayFlipper;

  @NonNull
  public final ImageView mediaPreviewImageViewPlay;

  @NonNull
  public final ImageView mediaPreviewImageViewRetry;

  @NonNull
  public final ImageView mediaPreviewImageViewTapToDownload;

  @NonNull
  public final ImageView mediaPreviewImageViewUploading;

  /**
   * Takes its arguments in the same order bind looks them up. Swapping two ImageView arguments
   * would still compile but would attach the wrong views to the fields.
   */
  private ViewMediaPreviewImageViewBinding(@NonNull View rootView,
      @NonNull ImageView mediaPreviewImageViewDownloading,
      @NonNull ImageView mediaPreviewImageViewImage,
      @NonNull ProgressBar mediaPreviewImageViewLoading,
      @NonNull ImageView mediaPreviewImageViewNonRenderable,
      @NonNull ViewFlipper mediaPreviewImageViewOverlayFlipper,
      @NonNull ImageView mediaPreviewImageViewPlay, @NonNull ImageView mediaPreviewImageViewRetry,
      @NonNull ImageView mediaPreviewImageViewTapToDownload,
      @NonNull ImageView mediaPreviewImageViewUploading) {
    this.rootView = rootView;
    this.mediaPreviewImageViewDownloading = mediaPreviewImageViewDownloading;
    this.mediaPreviewImageViewImage = mediaPreviewImageViewImage;
    this.mediaPreviewImageViewLoading = mediaPreviewImageViewLoading;
    this.mediaPreviewImageViewNonRenderable = mediaPreviewImageViewNonRenderable;
    this.mediaPreviewImageViewOverlayFlipper = mediaPreviewImageViewOverlayFlipper;
    this.mediaPreviewImageViewPlay = mediaPreviewImageViewPlay;
    this.mediaPreviewImageViewRetry = mediaPreviewImageViewRetry;
    this.mediaPreviewImageViewTapToDownload = mediaPreviewImageViewTapToDownload;
    this.mediaPreviewImageViewUploading = mediaPreviewImageViewUploading;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMediaPreviewImageViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent at once. bind then searches the parent's children, so
    // a parent that already holds a view with one of these ids can supply that view instead.
    inflater.inflate(R.layout.view_media_preview_image_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewMediaPreviewImageViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.mediaPreviewImageView_downloading;
      ImageView mediaPreviewImageViewDownloading = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewDownloading == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_image;
      ImageView mediaPreviewImageViewImage = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewImage == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_loading;
      // This lookup is typed as ProgressBar, so a view with this id of another class fails with
      // ClassCastException at this assignment rather than through the missing-id path.
      ProgressBar mediaPreviewImageViewLoading = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewLoading == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_nonRenderable;
      ImageView mediaPreviewImageViewNonRenderable = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewNonRenderable == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_overlayFlipper;
      // The same holds for the ViewFlipper: a wrong type is a cast failure here, while an absent
      // view breaks out with this id.
      ViewFlipper mediaPreviewImageViewOverlayFlipper = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewOverlayFlipper == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_play;
      ImageView mediaPreviewImageViewPlay = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewPlay == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_retry;
      ImageView mediaPreviewImageViewRetry = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewRetry == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_tapToDownload;
      ImageView mediaPreviewImageViewTapToDownload = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewTapToDownload == null) {
        break missingId;
      }

      id = R.id.mediaPreviewImageView_uploading;
      ImageView mediaPreviewImageViewUploading = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewImageViewUploading == null) {
        break missingId;
      }

      return new ViewMediaPreviewImageViewBinding(rootView, mediaPreviewImageViewDownloading,
          mediaPreviewImageViewImage, mediaPreviewImageViewLoading, mediaPreviewImageViewNonRenderable,
          mediaPreviewImageViewOverlayFlipper, mediaPreviewImageViewPlay, mediaPreviewImageViewRetry,
          mediaPreviewImageViewTapToDownload, mediaPreviewImageViewUploading);
    }
    // For example, if only tapToDownload and uploading are absent, the first seven lookups
    // succeed, the block is left at tapToDownload, and the message names that id alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
