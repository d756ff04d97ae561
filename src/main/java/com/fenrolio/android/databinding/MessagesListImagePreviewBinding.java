/*
 * Wraps the messages_list_image_preview layout, whose whole content is a single
 * MediaPreviewImageView root, so the binding exposes no other fields and bind does no lookups.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.MediaPreviewImageView;

public final class MessagesListImagePreviewBinding implements ViewBinding {
  @NonNull
  private final MediaPreviewImageView rootView;

  private MessagesListImagePreviewBinding(@NonNull MediaPreviewImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MediaPreviewImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesListImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesListImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the image view itself; attaching happens below
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.messages_list_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesListImagePreviewBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check keeps a binding from holding a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not the app's MediaPreviewImageView.
    return new MessagesListImagePreviewBinding((MediaPreviewImageView) rootView);
  }
}
