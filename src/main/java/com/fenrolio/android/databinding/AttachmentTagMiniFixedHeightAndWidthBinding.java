/*
 * Gives typed access to the single TextView in the attachment_tag_mini_fixed_height_and_width
 * layout. The two inflate overloads lead into one path that builds the tree, optionally adds it to
 * a parent, and then calls bind. bind can also wrap a tree inflated elsewhere, as long as its root
 * is a LinearLayout and the TextView id is present below it.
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

public final class AttachmentTagMiniFixedHeightAndWidthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentTagTextView;

  private AttachmentTagMiniFixedHeightAndWidthBinding(@NonNull LinearLayout rootView,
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
  public static AttachmentTagMiniFixedHeightAndWidthBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentTagMiniFixedHeightAndWidthBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. parent is still supplied so the root receives layout params
    // of the parent's type, and attachment happens only through the addView call below.
    View root = inflater.inflate(R.layout.attachment_tag_mini_fixed_height_and_width, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentTagMiniFixedHeightAndWidthBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      id = R.id.attachment_tag_text_view;
      // Searches the tree below rootView for this id. A null result means the layout lacks the
      // view, and id keeps this value so the error can name it.
      TextView attachmentTagTextView = ViewBindings.findChildViewById(rootView, id);
      if (attachmentTagTextView == null) {
        break missingId;
      }

      return new AttachmentTagMiniFixedHeightAndWidthBinding((LinearLayout) rootView,
          attachmentTagTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
