package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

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
public final class MessagingComposeBinding implements ViewBinding {
  /**
   * The layout declares no child views that are bound, so the binding holds only its TableRow
   * root.
   */
  @NonNull
  private final TableRow rootView;

  private MessagingComposeBinding(@NonNull TableRow rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagingComposeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagingComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it. Attaching happens only through
    // addView below.
    View root = inflater.inflate(R.layout.messaging_compose, parent, false);
    // If attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagingComposeBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so a null argument is rejected here instead of being
    // stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if rootView is not a TableRow.
    return new MessagingComposeBinding((TableRow) rootView);
  }
}
