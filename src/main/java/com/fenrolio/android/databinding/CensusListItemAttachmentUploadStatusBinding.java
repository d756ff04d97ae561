/*
 * Binds the census_list_item_attachment_upload_status layout: a LinearLayout root and two
 * TextViews below it. inflate creates the tree, optionally adds it to a parent, and passes it to
 * bind. bind checks both ids in order and throws with the resource name of the first missing one,
 * so a returned binding always has both views set.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class CensusListItemAttachmentUploadStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView patientNameTextView;

  @NonNull
  public final TextView uploadStatusTextView;

  private CensusListItemAttachmentUploadStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView patientNameTextView, @NonNull TextView uploadStatusTextView) {
    this.rootView = rootView;
    this.patientNameTextView = patientNameTextView;
    this.uploadStatusTextView = uploadStatusTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CensusListItemAttachmentUploadStatusBinding inflate(
      @NonNull LayoutInflater inflater) {
    // The root is left detached and gets no layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusListItemAttachmentUploadStatusBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout params match the parent's type. Attachment
    // follows separately and needs parent non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.census_list_item_attachment_upload_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CensusListItemAttachmentUploadStatusBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      // Looked up first. If both views were absent, the error would name patientNameTextView, and
      // uploadStatusTextView would never be searched.
      id = R.id.patientNameTextView;
      TextView patientNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (patientNameTextView == null) {
        break missingId;
      }

      id = R.id.uploadStatusTextView;
      TextView uploadStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatusTextView == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded. The cast requires the layout root to be a
      // LinearLayout.
      return new CensusListItemAttachmentUploadStatusBinding((LinearLayout) rootView,
          patientNameTextView, uploadStatusTextView);
    }
    // Reports the failed id by its full resource name, for example one ending in
    // id/uploadStatusTextView when only the second view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
