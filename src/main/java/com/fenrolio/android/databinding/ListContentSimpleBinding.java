/*
 * Wraps list_content_simple, whose root view is itself the ListView. The binding therefore has no
 * child lookups: bind only checks for null and casts.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class ListContentSimpleBinding implements ViewBinding {
  /**
   * rootView and list always hold the same ListView instance.
   */
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView list;

  private ListContentSimpleBinding(@NonNull ListView rootView, @NonNull ListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListContentSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListContentSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent set to true needs a non-null parent, because the root is added with
    // parent.addView.
    View root = inflater.inflate(R.layout.list_content_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListContentSimpleBinding bind(@NonNull View rootView) {
    // This explicit check matters because @NonNull is not enforced at run time. Casting null
    // succeeds in Java, so without the check a null root would produce a binding whose fields are
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a ListView.
    ListView list = (ListView) rootView;

    return new ListContentSimpleBinding((ListView) rootView, list);
  }
}
