/*
 * Gives typed access to the messages_view_attachment layout, whose only required child is the
 * decryptingMessage text view. inflate creates the tree, optionally adds it to a parent, and then
 * calls bind. bind throws with the view's resource name if the child is missing, and requires the
 * root to be a LinearLayout.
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

import com.fenrolio.android.R;

public final class MessagesViewAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView decryptingMessage;

  private MessagesViewAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView decryptingMessage) {
    this.rootView = rootView;
    this.decryptingMessage = decryptingMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesViewAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesViewAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent set to true with a null parent causes a NullPointerException at addView.
    View root = inflater.inflate(R.layout.messages_view_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesViewAttachmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Here id is set before the lookup, so the code after the block can name the missing view.
      id = R.id.decryptingMessage;
      TextView decryptingMessage = rootView.findViewById(id);
      if (decryptingMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new MessagesViewAttachmentBinding((LinearLayout) rootView, decryptingMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
