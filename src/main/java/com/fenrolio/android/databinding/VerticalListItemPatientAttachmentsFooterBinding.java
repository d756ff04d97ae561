/*
 * Binds the vertical_list_item_patient_attachments_footer layout. The layout exposes no child
 * views, so the binding holds only its LinearLayout root. inflate inflates the layout and passes
 * the root to bind, which checks for null and casts.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class VerticalListItemPatientAttachmentsFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private VerticalListItemPatientAttachmentsFooterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VerticalListItemPatientAttachmentsFooterBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerticalListItemPatientAttachmentsFooterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.vertical_list_item_patient_attachments_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerticalListItemPatientAttachmentsFooterBinding bind(@NonNull View rootView) {
    // There are no child lookups here that would dereference rootView, so a null root is rejected
    // explicitly rather than becoming a null binding root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout fails this cast with a ClassCastException.
    return new VerticalListItemPatientAttachmentsFooterBinding((LinearLayout) rootView);
  }
}
