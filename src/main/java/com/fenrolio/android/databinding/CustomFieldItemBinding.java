/*
 * Binds the custom_field_item layout, a LinearLayout root with one required TextView child, to
 * typed fields. The inflate overloads build the tree and hand its top view to bind. bind checks
 * that the child exists, throws naming its id otherwise, and then casts the root.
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

public final class CustomFieldItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView customFieldLabel;

  private CustomFieldItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView customFieldLabel) {
    this.rootView = rootView;
    this.customFieldLabel = customFieldLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomFieldItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomFieldItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns this layout's root rather than the parent, so
    // bind receives the view it must cast. Attaching is done explicitly below.
    View root = inflater.inflate(R.layout.custom_field_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomFieldItemBinding bind(@NonNull View rootView) {
    TextView customFieldLabel = ViewBindings.findChildViewById(rootView, R.id.custom_field_label);
    if (customFieldLabel == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.custom_field_label);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast assumes the layout's top view is a LinearLayout, and any other root type fails here
    // with a ClassCastException.
    return new CustomFieldItemBinding((LinearLayout) rootView, customFieldLabel);
  }
}
