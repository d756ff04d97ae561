/*
 * Wraps the dialog_progress_indeterminate layout, whose root is a FrameLayout with no child views
 * bound. getRoot is the only view access the binding offers. Both inflate overloads end in bind,
 * which checks for null and casts the root.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class DialogProgressIndeterminateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private DialogProgressIndeterminateBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressIndeterminateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressIndeterminateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the FrameLayout root, not the parent, reaches bind.
    // Attaching is a separate step.
    View root = inflater.inflate(R.layout.dialog_progress_indeterminate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressIndeterminateBinding bind(@NonNull View rootView) {
    // With no children to find, rejecting null is the only validation before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Requires a FrameLayout root, matching the type getRoot returns.
    return new DialogProgressIndeterminateBinding((FrameLayout) rootView);
  }
}
