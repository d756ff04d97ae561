/*
 * Binds the list_item_simple_header layout, whose root is itself the header TextView; inflate
 * creates it, and bind wraps it without any id lookup.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class ListItemSimpleHeaderBinding implements ViewBinding {
  private final TextView rootView;

  /**
   * Refers to the same TextView object as rootView, so text set through either field changes the
   * same view.
   */
  public final TextView listItemSimpleHeaderText;

  private ListItemSimpleHeaderBinding(TextView rootView, TextView listItemSimpleHeaderText) {
    this.rootView = rootView;
    this.listItemSimpleHeaderText = listItemSimpleHeaderText;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static ListItemSimpleHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ListItemSimpleHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_simple_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null input throws NullPointerException naming rootView, and a root that is not a TextView
   * throws ClassCastException at the first cast, before the binding is built.
   */
  public static ListItemSimpleHeaderBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView listItemSimpleHeaderText = (TextView) rootView;

    return new ListItemSimpleHeaderBinding((TextView) rootView, listItemSimpleHeaderText);
  }
}
