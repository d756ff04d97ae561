/*
 * Wraps the list_item_simple_radio layout, whose root is a single MaterialRadioButton; there are
 * no child fields, so getRoot is the only way to reach the button.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.fenrolio.android.R;

public final class ListItemSimpleRadioBinding implements ViewBinding {
  private final MaterialRadioButton rootView;

  private ListItemSimpleRadioBinding(MaterialRadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  public MaterialRadioButton getRoot() {
    return rootView;
  }

  public static ListItemSimpleRadioBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null for addView.
   */
  public static ListItemSimpleRadioBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_simple_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rejects null with a NullPointerException naming rootView, and any root that is not a
   * MaterialRadioButton fails the cast with ClassCastException.
   */
  public static ListItemSimpleRadioBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemSimpleRadioBinding((MaterialRadioButton) rootView);
  }
}
