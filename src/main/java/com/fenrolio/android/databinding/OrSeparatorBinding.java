package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

/**
 * Every binding class implements {@link ViewBinding}, which has one method to get its root {@link
 * android.view.View}. There are also static methods for inflating the views:
 *
 * <ul>
 *   <li>{@link #inflate(LayoutInflater, ViewGroup, boolean)}: includes dealing with attaching to
 *       the view hierarchy.
 *   <li>{@link #inflate(LayoutInflater)}: only inflates the View, and leaves attaching it to the
 *       view hierarchy to the client.
 *   <li>{@link #bind(View)}: only binds views in an existing inflated layout, and assumes that the
 *       given {@link View} is the root.
 * </ul>
 */
public final class OrSeparatorBinding implements ViewBinding {
  /**
   * Only the LinearLayout root is held, because the layout has no bound child views.
   */
  @NonNull
  private final LinearLayout rootView;

  private OrSeparatorBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it. Attaching happens only through
    // addView below.
    View root = inflater.inflate(R.layout.or_separator, parent, false);
    // If attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrSeparatorBinding bind(@NonNull View rootView) {
    // The annotation is not checked at run time, so null is rejected explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if rootView is not a LinearLayout.
    return new OrSeparatorBinding((LinearLayout) rootView);
  }
}
