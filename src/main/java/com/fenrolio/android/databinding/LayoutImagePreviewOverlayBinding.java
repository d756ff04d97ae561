/*
 * Holds typed references to the views of the layout_image_preview_overlay layout, so callers can
 * reach them without their own lookups. A caller can use either inflate method, both of which end
 * in bind, or can pass an already inflated root straight to bind. bind finds each required child
 * by resource id and uses the root itself as imagePreviewOverlay. It builds the object only after
 * every lookup has returned a view; the first absent id ends the call with a NullPointerException
 * naming that id. Every field is final, so the set of views is fixed for the life of the binding.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ortiz.touchview.TouchImageView;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.pinchtozoomsupport.NonInterceptingTouchEventLinearLayout;
import com.fenrolio.android.ui.pinchtozoomsupport.SwipeableScrollView;

/**
 * Implementing ViewBinding lets code that only knows the interface obtain the root through getRoot
 * without knowing this concrete class.
 */
public final class LayoutImagePreviewOverlayBinding implements ViewBinding {
  /**
   * This is the root of the inflated layout, exposed through getRoot. bind also passes this same
   * instance as imagePreviewOverlay, so both fields refer to one LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cannotPreviewContainer;

  @NonNull
  public final TouchImageView gifImage;

  @NonNull
  public final ProgressBar gifLoading;

  @NonNull
  public final FrameLayout gifPreview;

  /**
   * This field is not filled by a child lookup. bind sets it to the root view itself, so it is
   * always identical to getRoot().
   */
  @NonNull
  public final LinearLayout imagePreviewOverlay;

  @NonNull
  public final ImageButton imagePreviewOverlayCancel;

  @NonNull
  public final ViewFlipper imagePreviewOverlayFlipper;

  @NonNull
  public final ProgressBar imagePreviewOverlayLoading;

  @NonNull
  public final ImageButton imagePreviewOverlayOk;

  @NonNull
  public final TouchImageView imagePreviewOverlayPreview;

  @NonNull
  public final ImageView imageViewNonRenderable;

  @NonNull
  public final LinearLayout nonRenderableContainerPreview;

  @NonNull
  public final Button openWithButton;

  @NonNull
  public final NonInterceptingTouchEventLinearLayout pdfPagesContainer;

  @NonNull
  public final SwipeableScrollView pdfPagingContainerScrollViewPreview;

  @NonNull
  public final PlayerView playerViewPreview;

  @NonNull
  public final ScrollView textViewContainerPreview;

  @NonNull
  public final TextView textViewPreview;

  /**
   * The constructor is private, so instances come only from bind, which reaches this call only
   * after every lookup succeeded. It just stores each reference in the matching field.
   */
  private LayoutImagePreviewOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cannotPreviewContainer, @NonNull TouchImageView gifImage,
      @NonNull ProgressBar gifLoading, @NonNull FrameLayout gifPreview,
      @NonNull LinearLayout imagePreviewOverlay, @NonNull ImageButton imagePreviewOverlayCancel,
      @NonNull ViewFlipper imagePreviewOverlayFlipper, @NonNull ProgressBar imagePreviewOverlayLoading,
      @NonNull ImageButton imagePreviewOverlayOk, @NonNull TouchImageView imagePreviewOverlayPreview,
      @NonNull ImageView imageViewNonRenderable, @NonNull LinearLayout nonRenderableContainerPreview,
      @NonNull Button openWithButton, @NonNull NonInterceptingTouchEventLinearLayout pdfPagesContainer,
      @NonNull SwipeableScrollView pdfPagingContainerScrollViewPreview,
      @NonNull PlayerView playerViewPreview, @NonNull ScrollView textViewContainerPreview,
      @NonNull TextView textViewPreview) {
    this.rootView = rootView;
    this.cannotPreviewContainer = cannotPreviewContainer;
    this.gifImage = gifImage;
    this.gifLoading = gifLoading;
    this.gifPreview = gifPreview;
    this.imagePreviewOverlay = imagePreviewOverlay;
    this.imagePreviewOverlayCancel = imagePreviewOverlayCancel;
    this.imagePreviewOverlayFlipper = imagePreviewOverlayFlipper;
    this.imagePreviewOverlayLoading = imagePreviewOverlayLoading;
    this.imagePreviewOverlayOk = imagePreviewOverlayOk;
    this.imagePreviewOverlayPreview = imagePreviewOverlayPreview;
    this.imageViewNonRenderable = imageViewNonRenderable;
    this.nonRenderableContainerPreview = nonRenderableContainerPreview;
    this.openWithButton = openWithButton;
    this.pdfPagesContainer = pdfPagesContainer;
    this.pdfPagingContainerScrollViewPreview = pdfPagingContainerScrollViewPreview;
    this.playerViewPreview = playerViewPreview;
    this.textViewContainerPreview = textViewContainerPreview;
    this.textViewPreview = textViewPreview;
  }

  /**
   * Returns the root given to bind, already cast to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. With a null parent, LayoutInflater cannot create
   * LayoutParams for the root from its layout attributes.
   */
  @NonNull
  public static LayoutImagePreviewOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView. With false, a parent, if given, only supplies the LayoutParams type for the
   * root.
   */
  @NonNull
  public static LayoutImagePreviewOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view by hand keeps the returned View as the layout root.
    // With true, LayoutInflater would return the parent instead, and bind would search the wrong
    // tree.
    View root = inflater.inflate(R.layout.layout_image_preview_overlay, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so the root stays attached to the parent even if bind
      // then throws for a missing id.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from a root that was inflated elsewhere. Each lookup first stores its id in
   * id, so a break out of the labeled block leaves id set to the lookup that failed.
   */
  @NonNull
  public static LayoutImagePreviewOverlayBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. It is read after the block only when a lookup came
    // back null.
    int id;
    // The labeled block acts as an early exit. The return at its end runs only if all lookups
    // succeed, and any break jumps straight to the exception below.
    missingId: {
      id = R.id.cannotPreviewContainer;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself. Its
      // generic result is cast to the declared type on assignment, so a view with this id but a
      // different class throws ClassCastException instead of breaking out.
      LinearLayout cannotPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (cannotPreviewContainer == null) {
        break missingId;
      }

      id = R.id.gif_image;
      TouchImageView gifImage = ViewBindings.findChildViewById(rootView, id);
      if (gifImage == null) {
        break missingId;
      }

      id = R.id.gif_loading;
      ProgressBar gifLoading = ViewBindings.findChildViewById(rootView, id);
      if (gifLoading == null) {
        break missingId;
      }

      id = R.id.gif_preview;
      FrameLayout gifPreview = ViewBindings.findChildViewById(rootView, id);
      if (gifPreview == null) {
        break missingId;
      }

      // The root is used here directly. The cast throws ClassCastException if the root is not a
      // LinearLayout, and it runs only after the four lookups above have passed.
      LinearLayout imagePreviewOverlay = (LinearLayout) rootView;

      id = R.id.imagePreviewOverlay_cancel;
      ImageButton imagePreviewOverlayCancel = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlayCancel == null) {
        break missingId;
      }

      id = R.id.imagePreviewOverlay_flipper;
      ViewFlipper imagePreviewOverlayFlipper = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlayFlipper == null) {
        break missingId;
      }

      id = R.id.imagePreviewOverlay_loading;
      ProgressBar imagePreviewOverlayLoading = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlayLoading == null) {
        break missingId;
      }

      id = R.id.imagePreviewOverlay_ok;
      ImageButton imagePreviewOverlayOk = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlayOk == null) {
        break missingId;
      }

      id = R.id.imagePreviewOverlay_preview;
      TouchImageView imagePreviewOverlayPreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlayPreview == null) {
        break missingId;
      }

      id = R.id.imageViewNonRenderable;
      ImageView imageViewNonRenderable = ViewBindings.findChildViewById(rootView, id);
      if (imageViewNonRenderable == null) {
        break missingId;
      }

      id = R.id.nonRenderableContainer_preview;
      LinearLayout nonRenderableContainerPreview = ViewBindings.findChildViewById(rootView, id);
      if (nonRenderableContainerPreview == null) {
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

      id = R.id.pdfPagingContainerScrollView_preview;
      SwipeableScrollView pdfPagingContainerScrollViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (pdfPagingContainerScrollViewPreview == null) {
        break missingId;
      }

      id = R.id.playerView_preview;
      PlayerView playerViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (playerViewPreview == null) {
        break missingId;
      }

      id = R.id.textViewContainer_preview;
      ScrollView textViewContainerPreview = ViewBindings.findChildViewById(rootView, id);
      if (textViewContainerPreview == null) {
        break missingId;
      }

      id = R.id.textView_preview;
      TextView textViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (textViewPreview == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view, so no constructor argument is null.
      // The root is cast again for the rootView field.
      return new LayoutImagePreviewOverlayBinding((LinearLayout) rootView, cannotPreviewContainer,
          gifImage, gifLoading, gifPreview, imagePreviewOverlay, imagePreviewOverlayCancel,
          imagePreviewOverlayFlipper, imagePreviewOverlayLoading, imagePreviewOverlayOk,
          imagePreviewOverlayPreview, imageViewNonRenderable, nonRenderableContainerPreview,
          openWithButton, pdfPagesContainer, pdfPagingContainerScrollViewPreview, playerViewPreview,
          textViewContainerPreview, textViewPreview);
    }
    // id still holds the failing lookup, and getResourceName turns it into a readable
    // package:type/entry name. For example, if the flipper is absent, the five lookups before it
    // pass, the break leaves id as R.id.imagePreviewOverlay_flipper, and the message names that
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view throws instead of returning null, so callers never receive a binding with
    // absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
