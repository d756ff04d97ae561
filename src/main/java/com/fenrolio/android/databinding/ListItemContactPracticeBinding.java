/*
 * Wraps list_item_contact_practice, whose root is itself the TextView, so no child lookup is
 * needed. bind rejects a null root, casts it, and stores the one view under both rootView and
 * listItemContactPractice.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class ListItemContactPracticeBinding implements ViewBinding {
  /**
   * This is always the same instance as listItemContactPractice.
   */
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView listItemContactPractice;

  private ListItemContactPracticeBinding(@NonNull TextView rootView,
      @NonNull TextView listItemContactPractice) {
    this.rootView = rootView;
    this.listItemContactPractice = listItemContactPractice;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemContactPracticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView after inflation.
   */
  @NonNull
  public static ListItemContactPracticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_contact_practice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemContactPracticeBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, and casting null would succeed. Without this check a
    // null root would yield a binding holding null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a TextView.
    TextView listItemContactPractice = (TextView) rootView;

    return new ListItemContactPracticeBinding((TextView) rootView, listItemContactPractice);
  }
}
