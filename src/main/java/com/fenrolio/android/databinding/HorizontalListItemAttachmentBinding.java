/*
 * Binds one attachment item layout: a LinearLayout root holding two ImageViews and a
 * FlexboxLayout, found by ids attachment_delete_icon, attachment_thumbnail_image and
 * attachment_tags_container. inflate builds the view tree, attaches it to a parent if asked, and
 * passes the root to bind. bind looks up the three children in a fixed order and stores them in
 * final fields; the first one missing ends bind with a NullPointerException naming its id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.fenrolio.android.R;

// @formatter:off
@SuppressWarnings("all")
public final class HorizontalListItemAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachmentDeleteIcon;

  /**
   * Typed as the Flexbox library's FlexboxLayout, so a view with this id of any other class throws
   * ClassCastException in bind.
   */
  @NonNull
  public final FlexboxLayout attachmentTagsContainer;

  @NonNull
  public final ImageView attachmentThumbnailImage;

  /**
   * Called only from bind after all three lookups return non-null views; it just stores the
   * references.
   */
  private HorizontalListItemAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView attachmentDeleteIcon, @NonNull FlexboxLayout attachmentTagsContainer,
      @NonNull ImageView attachmentThumbnailImage) {
    this.rootView = rootView;
    this.attachmentDeleteIcon = attachmentDeleteIcon;
    this.attachmentTagsContainer = attachmentTagsContainer;
    this.attachmentThumbnailImage = attachmentThumbnailImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HorizontalListItemAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HorizontalListItemAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root layout parameters for that parent
    // without adding it; true also calls addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.horizontal_list_item_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HorizontalListItemAttachmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run in order: delete icon, tags container, thumbnail. The first null ends the
    // block with id set to that view's id.
    missingId: {
      id = R.id.attachment_delete_icon;
      ImageView attachmentDeleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentDeleteIcon == null) {
        break missingId;
      }

      id = R.id.attachment_tags_container;
      FlexboxLayout attachmentTagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentTagsContainer == null) {
        break missingId;
      }

      id = R.id.attachment_thumbnail_image;
      ImageView attachmentThumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (attachmentThumbnailImage == null) {
        break missingId;
      }

      return new HorizontalListItemAttachmentBinding((LinearLayout) rootView,
          attachmentDeleteIcon, attachmentTagsContainer, attachmentThumbnailImage);
    }
    // For example, with only attachment_thumbnail_image absent, the first two checks pass and the
    // message names that thumbnail id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
