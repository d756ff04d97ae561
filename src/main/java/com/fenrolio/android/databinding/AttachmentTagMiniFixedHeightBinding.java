/*
 * Binds the attachment_tag_mini_fixed_height layout: a LinearLayout root and one TextView found
 * under the same attachment_tag_text_view id that the other tag bindings look up. Inflation and
 * binding follow one path, and a missing TextView ends in an exception rather than a binding with
 * a null field.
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

public final class AttachmentTagMiniFixedHeightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentTagTextView;

  private AttachmentTagMiniFixedHeightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView attachmentTagTextView) {
    this.rootView = rootView;
    this.attachmentTagTextView = attachmentTagTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentTagMiniFixedHeightBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form leaves the root detached and without parent-derived layout params,
    // which suits callers that add it to a container themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentTagMiniFixedHeightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.attachment_tag_mini_fixed_height, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true. addView with no index appends
      // the root as the parent's last child.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentTagMiniFixedHeightBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      id = R.id.attachment_tag_text_view;
      TextView attachmentTagTextView = ViewBindings.findChildViewById(rootView, id);
      if (attachmentTagTextView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. A root of another type raises
      // ClassCastException instead of the missing-view error.
      return new AttachmentTagMiniFixedHeightBinding((LinearLayout) rootView, attachmentTagTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
