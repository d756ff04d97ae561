/*
 * Holds typed references to the root LinearLayout and the three child views of the
 * horizontal_list_item_message_attachment layout: a delete icon, a FlexboxLayout of tags and a
 * thumbnail image. Both inflate overloads end in bind. bind looks up each child by id. It builds
 * an instance holding all of them, or it throws and names the first id it could not find. Callers
 * reach the children through the public final fields and the root through getRoot.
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

public final class HorizontalListItemMessageAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachmentDeleteIcon;

  @NonNull
  public final FlexboxLayout attachmentTagsContainer;

  @NonNull
  public final ImageView attachmentThumbnailImage;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private HorizontalListItemMessageAttachmentBinding(@NonNull LinearLayout rootView,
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
  public static HorizontalListItemMessageAttachmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HorizontalListItemMessageAttachmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent false, so the parent supplies layout params but the
    // view is not added to it. Adding happens separately just below, which means passing true for
    // attachToParent with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.horizontal_list_item_message_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HorizontalListItemMessageAttachmentBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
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

      // The cast assumes the layout's root is a LinearLayout; any other root type raises a
      // ClassCastException here.
      return new HorizontalListItemMessageAttachmentBinding((LinearLayout) rootView,
          attachmentDeleteIcon, attachmentTagsContainer, attachmentThumbnailImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
