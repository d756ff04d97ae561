/*
 * Binds one row of the vertical_list_item_patient_attachment layout. The row is a LinearLayout
 * root with text views for an attachment's date, filename and filesize, a delete icon, a thumbnail
 * image and a FlexboxLayout container for tags. inflate produces the row and passes its root to
 * bind. bind resolves the six ids in turn and either returns a binding whose fields are all
 * non-null or throws a NullPointerException naming the first id it did not find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.fenrolio.android.R;

public final class VerticalListItemPatientAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentDate;

  @NonNull
  public final ImageView attachmentDeleteIcon;

  @NonNull
  public final TextView attachmentFilename;

  @NonNull
  public final TextView attachmentFilesize;

  /**
   * Typed as FlexboxLayout from the Google flexbox library, so the attachment_tags_container
   * element in the layout must be that class, or the generic assignment from the lookup fails with
   * a ClassCastException.
   */
  @NonNull
  public final FlexboxLayout attachmentTagsContainer;

  @NonNull
  public final ImageView attachmentThumbnailImage;

  private VerticalListItemPatientAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView attachmentDate, @NonNull ImageView attachmentDeleteIcon,
      @NonNull TextView attachmentFilename, @NonNull TextView attachmentFilesize,
      @NonNull FlexboxLayout attachmentTagsContainer, @NonNull ImageView attachmentThumbnailImage) {
    this.rootView = rootView;
    this.attachmentDate = attachmentDate;
    this.attachmentDeleteIcon = attachmentDeleteIcon;
    this.attachmentFilename = attachmentFilename;
    this.attachmentFilesize = attachmentFilesize;
    this.attachmentTagsContainer = attachmentTagsContainer;
    this.attachmentThumbnailImage = attachmentThumbnailImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VerticalListItemPatientAttachmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the row is created detached and attaching it is left to
    // the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerticalListItemPatientAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the row the parent's layout params
    // without adding it. If attachToParent is true, addView is then called on parent, which must
    // not be null.
    View root = inflater.inflate(R.layout.vertical_list_item_patient_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerticalListItemPatientAttachmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Each lookup assigns id before it searches, so at any break id names exactly the view that
    // was null; for example, a layout lacking attachment_filesize stops at the fourth check and
    // reports attachment_filesize.
    missingId: {
      id = R.id.attachment_date;
      TextView attachmentDate = ViewBindings.findChildViewById(rootView, id);
      if (attachmentDate == null) {
        break missingId;
      }

      id = R.id.attachment_delete_icon;
      ImageView attachmentDeleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentDeleteIcon == null) {
        break missingId;
      }

      id = R.id.attachment_filename;
      TextView attachmentFilename = ViewBindings.findChildViewById(rootView, id);
      if (attachmentFilename == null) {
        break missingId;
      }

      id = R.id.attachment_filesize;
      TextView attachmentFilesize = ViewBindings.findChildViewById(rootView, id);
      if (attachmentFilesize == null) {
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

      return new VerticalListItemPatientAttachmentBinding((LinearLayout) rootView, attachmentDate,
          attachmentDeleteIcon, attachmentFilename, attachmentFilesize, attachmentTagsContainer,
          attachmentThumbnailImage);
    }
    // Builds the error text from the resolved resource name, so the exception shows the id's name
    // rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
