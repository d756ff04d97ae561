/*
 * Binds the manage_app_storage_patient_attachment_item layout, a LinearLayout row holding a date,
 * a file size, a thumbnail, a delete checkbox and a patient name. inflate creates the row and
 * passes it to bind, which looks up each child by id and fails with a NullPointerException naming
 * the first id it cannot find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

/**
 * Every field is final and set only by the private constructor, which bind alone calls.
 */
public final class ManageAppStoragePatientAttachmentItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentDate;

  @NonNull
  public final TextView attachmentFilesize;

  @NonNull
  public final ImageView attachmentThumbnailImage;

  @NonNull
  public final CheckBox deleteCheckbox;

  @NonNull
  public final TextView patientName;

  private ManageAppStoragePatientAttachmentItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView attachmentDate, @NonNull TextView attachmentFilesize,
      @NonNull ImageView attachmentThumbnailImage, @NonNull CheckBox deleteCheckbox,
      @NonNull TextView patientName) {
    this.rootView = rootView;
    this.attachmentDate = attachmentDate;
    this.attachmentFilesize = attachmentFilesize;
    this.attachmentThumbnailImage = attachmentThumbnailImage;
    this.deleteCheckbox = deleteCheckbox;
    this.patientName = patientName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManageAppStoragePatientAttachmentItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to build layout parameters. The row is added to it only when
   * attachToParent is true, and that case needs a non-null parent.
   */
  @NonNull
  public static ManageAppStoragePatientAttachmentItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.manage_app_storage_patient_attachment_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, because the constructor call casts it.
   */
  @NonNull
  public static ManageAppStoragePatientAttachmentItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order, so if both attachment_date and patient_name were missing, only
      // attachment_date would be named in the exception.
      id = R.id.attachment_date;
      TextView attachmentDate = ViewBindings.findChildViewById(rootView, id);
      if (attachmentDate == null) {
        break missingId;
      }

      id = R.id.attachment_filesize;
      TextView attachmentFilesize = ViewBindings.findChildViewById(rootView, id);
      if (attachmentFilesize == null) {
        break missingId;
      }

      id = R.id.attachment_thumbnail_image;
      ImageView attachmentThumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (attachmentThumbnailImage == null) {
        break missingId;
      }

      id = R.id.deleteCheckbox;
      CheckBox deleteCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteCheckbox == null) {
        break missingId;
      }

      id = R.id.patient_name;
      TextView patientName = ViewBindings.findChildViewById(rootView, id);
      if (patientName == null) {
        break missingId;
      }

      // Reached only after all five children were found.
      return new ManageAppStoragePatientAttachmentItemBinding((LinearLayout) rootView,
          attachmentDate, attachmentFilesize, attachmentThumbnailImage, deleteCheckbox,
          patientName);
    }
    // id still holds the failed lookup, and it is turned into its resource name, such as
    // com.fenrolio.android:id/deleteCheckbox.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
