/*
 * Wraps the list_item_loading layout, whose root is a FrameLayout with no other named views; both
 * inflate overloads end in bind, which casts the root and holds it.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class ListItemLoadingBinding implements ViewBinding {
  private final FrameLayout rootView;

  private ListItemLoadingBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ListItemLoadingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ListItemLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null rootView throws NullPointerException naming the argument, and a root that is not a
   * FrameLayout fails the cast with ClassCastException.
   */
  public static ListItemLoadingBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemLoadingBinding((FrameLayout) rootView);
  }
}
