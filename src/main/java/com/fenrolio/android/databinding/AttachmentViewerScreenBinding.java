/*
 * Collects the LinearLayout root of the attachment_viewer_screen layout and twenty-two views below
 * it into final fields, typed as platform widgets, library views and app classes. inflate builds
 * the tree and passes it to bind, which resolves the ids one at a time in the same alphabetical
 * order as the fields. bind constructs the binding only once all of them are found. The first
 * absent id stops the search and is reported by its resource name. Fields are assigned once, so a
 * binding stays tied to the tree it was built from, and each inflate call yields a new tree and a
 * new binding.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.ortiz.touchview.TouchImageView;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.pinchtozoomsupport.NonInterceptingTouchEventLinearLayout;
import com.fenrolio.android.ui.pinchtozoomsupport.SwipeableScrollView;

public final class AttachmentViewerScreenBinding implements ViewBinding {
  /**
   * The view that bind received, cast to LinearLayout. getRoot returns this same object unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FlexboxLayout attachmentTagsContainer;

  @NonNull
  public final LinearLayout cannotPreviewContainer;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final ImageView deleteIcon;

  @NonNull
  public final TextView doneTextView;

  @NonNull
  public final LinearLayout dotsContainer;

  @NonNull
  public final HorizontalScrollView dotsScrollView;

  @NonNull
  public final LinearLayout filenameAndDotsContainer;

  /**
   * gifImageView and imageView are TouchImageView instances from the touchview library, unlike the
   * plain ImageView fields, so they carry that library's zoomable image handling.
   */
  @NonNull
  public final TouchImageView gifImageView;

  @NonNull
  public final TextView imageNameTextView;

  @NonNull
  public final TouchImageView imageView;

  @NonNull
  public final ImageView imageViewNonRenderable;

  @NonNull
  public final LinearLayout nonRenderableContainer;

  @NonNull
  public final Button openWithButton;

  /**
   * pdfPagesContainer and pdfPagingContainerScrollView are typed with the app's own classes from
   * the pinchtozoomsupport package. The layout must therefore declare those classes, or subclasses
   * of them, under these ids.
   */
  @NonNull
  public final NonInterceptingTouchEventLinearLayout pdfPagesContainer;

  @NonNull
  public final SwipeableScrollView pdfPagingContainerScrollView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView shareIcon;

  @NonNull
  public final ImageView svgImageView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ScrollView textViewContainer;

  /**
   * Private, so instances come only from bind, after every argument has been found. The parameter
   * order follows the alphabetical field order and must match the call in bind. Several parameters
   * share a type, such as three LinearLayouts and four ImageViews, so a swapped argument compiles
   * and silently binds the wrong view.
   */
  private AttachmentViewerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull FlexboxLayout attachmentTagsContainer,
      @NonNull LinearLayout cannotPreviewContainer, @NonNull FrameLayout contentContainer,
      @NonNull ImageView deleteIcon, @NonNull TextView doneTextView,
      @NonNull LinearLayout dotsContainer, @NonNull HorizontalScrollView dotsScrollView,
      @NonNull LinearLayout filenameAndDotsContainer, @NonNull TouchImageView gifImageView,
      @NonNull TextView imageNameTextView, @NonNull TouchImageView imageView,
      @NonNull ImageView imageViewNonRenderable, @NonNull LinearLayout nonRenderableContainer,
      @NonNull Button openWithButton,
      @NonNull NonInterceptingTouchEventLinearLayout pdfPagesContainer,
      @NonNull SwipeableScrollView pdfPagingContainerScrollView, @NonNull PlayerView playerView,
      @NonNull ProgressBar progressBar, @NonNull ImageView shareIcon,
      @NonNull ImageView svgImageView, @NonNull TextView textView,
      @NonNull ScrollView textViewContainer) {
    this.rootView = rootView;
    this.attachmentTagsContainer = attachmentTagsContainer;
    this.cannotPreviewContainer = cannotPreviewContainer;
    this.contentContainer = contentContainer;
    this.deleteIcon = deleteIcon;
    this.doneTextView = doneTextView;
    this.dotsContainer = dotsContainer;
    this.dotsScrollView = dotsScrollView;
    this.filenameAndDotsContainer = filenameAndDotsContainer;
    this.gifImageView = gifImageView;
    this.imageNameTextView = imageNameTextView;
    this.imageView = imageView;
    this.imageViewNonRenderable = imageViewNonRenderable;
    this.nonRenderableContainer = nonRenderableContainer;
    this.openWithButton = openWithButton;
    this.pdfPagesContainer = pdfPagesContainer;
    this.pdfPagingContainerScrollView = pdfPagingContainerScrollView;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.shareIcon = shareIcon;
    this.svgImageView = svgImageView;
    this.textView = textView;
    this.textViewContainer = textViewContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentViewerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new tree detached, with no parent-derived layout params, so the caller decides
    // where and how the root is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentViewerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created with no parent link, and parent only informs its layout params. The
    // addView below is the only way the root gets attached, and it needs parent to be non-null.
    View root = inflater.inflate(R.layout.attachment_viewer_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentViewerScreenBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    // Lookups run in field order, and only the first missing id in that order is reported. For
    // example, if both deleteIcon and shareIcon were absent, the block would exit at the
    // deleteIcon check before shareIcon is tried, and the message would name deleteIcon.
    missingId: {
      id = R.id.attachment_tags_container;
      // findChildViewById casts to the declared local type, so a view of an unrelated class under
      // this id fails with ClassCastException at the assignment, not with the missing-view error.
      FlexboxLayout attachmentTagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentTagsContainer == null) {
        break missingId;
      }

      id = R.id.cannotPreviewContainer;
      LinearLayout cannotPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (cannotPreviewContainer == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.deleteIcon;
      ImageView deleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
        break missingId;
      }

      id = R.id.doneTextView;
      TextView doneTextView = ViewBindings.findChildViewById(rootView, id);
      if (doneTextView == null) {
        break missingId;
      }

      id = R.id.dotsContainer;
      LinearLayout dotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dotsContainer == null) {
        break missingId;
      }

      id = R.id.dotsScrollView;
      HorizontalScrollView dotsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (dotsScrollView == null) {
        break missingId;
      }

      id = R.id.filenameAndDotsContainer;
      LinearLayout filenameAndDotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (filenameAndDotsContainer == null) {
        break missingId;
      }

      id = R.id.gifImageView;
      TouchImageView gifImageView = ViewBindings.findChildViewById(rootView, id);
      if (gifImageView == null) {
        break missingId;
      }

      id = R.id.imageNameTextView;
      TextView imageNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (imageNameTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      TouchImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageViewNonRenderable;
      ImageView imageViewNonRenderable = ViewBindings.findChildViewById(rootView, id);
      if (imageViewNonRenderable == null) {
        break missingId;
      }

      id = R.id.nonRenderableContainer;
      LinearLayout nonRenderableContainer = ViewBindings.findChildViewById(rootView, id);
      if (nonRenderableContainer == null) {
        break missingId;
      }

      id = R.id.openWithButton;
      Button openWithButton = ViewBindings.findChildViewById(rootView, id);
      if (openWithButton == null) {
        break missingId;
      }

      id = R.id.pdfPagesContainer;
      NonInterceptingTouchEventLinearLayout pdfPagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfPagesContainer == null) {
        break missingId;
      }

      id = R.id.pdfPagingContainerScrollView;
      SwipeableScrollView pdfPagingContainerScrollView = ViewBindings.findChildViewById(rootView, id);
      if (pdfPagingContainerScrollView == null) {
        break missingId;
      }

      id = R.id.playerView;
      // PlayerView comes from the media3 UI library. Like every other lookup here, its absence
      // aborts the whole bind, so no binding exists without a player view.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.shareIcon;
      ImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      // Typed as a plain ImageView, so the layout may declare any ImageView subclass under this id
      // without breaking the lookup.
      id = R.id.svgImageView;
      ImageView svgImageView = ViewBindings.findChildViewById(rootView, id);
      if (svgImageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textViewContainer;
      ScrollView textViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (textViewContainer == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups returned non-null. The argument order must match
      // the constructor's parameter order.
      return new AttachmentViewerScreenBinding((LinearLayout) rootView, attachmentTagsContainer,
          cannotPreviewContainer, contentContainer, deleteIcon, doneTextView, dotsContainer,
          dotsScrollView, filenameAndDotsContainer, gifImageView, imageNameTextView, imageView,
          imageViewNonRenderable, nonRenderableContainer, openWithButton, pdfPagesContainer,
          pdfPagingContainerScrollView, playerView, progressBar, shareIcon, svgImageView, textView,
          textViewContainer);
    }
    // id still holds the constant of the lookup that failed, so the message names that view. With
    // deleteIcon absent, for instance, the resolved name ends in id/deleteIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
