/*
 * Wraps the inflated list_item_instant_capture layout, whose root is a single TextView, and
 * exposes it through getRoot; inflate creates the view, and bind casts and wraps an existing one.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class ListItemInstantCaptureBinding implements ViewBinding {
  private final TextView rootView;

  private ListItemInstantCaptureBinding(TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static ListItemInstantCaptureBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is called with attachToParent false so the parent still supplies layout params,
   * and the view is added to the parent here only when asked. Passing true with a null parent
   * makes addView throw.
   */
  public static ListItemInstantCaptureBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_instant_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListItemInstantCaptureBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemInstantCaptureBinding((TextView) rootView);
  }
}
