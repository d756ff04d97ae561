/*
 * Wraps the attachment_tag layout in a binding that exposes its LinearLayout root and one required
 * TextView. Both inflate overloads build the view tree and hand it to bind. bind finds the
 * TextView and returns a new binding, or throws with the resource name of the missing view.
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

public final class AttachmentTagBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentTagTextView;

  private AttachmentTagBinding(@NonNull LinearLayout rootView,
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
  public static AttachmentTagBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root stays detached and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. Attaching
    // is always left to the step below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.attachment_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentTagBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      id = R.id.attachment_tag_text_view;
      TextView attachmentTagTextView = ViewBindings.findChildViewById(rootView, id);
      if (attachmentTagTextView == null) {
        break missingId;
      }

      return new AttachmentTagBinding((LinearLayout) rootView, attachmentTagTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
