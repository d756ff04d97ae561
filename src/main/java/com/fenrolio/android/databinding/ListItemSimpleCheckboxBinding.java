/*
 * Binds the list_item_simple_checkbox layout: a FrameLayout root wrapping one MaterialCheckBox,
 * which bind finds by id and exposes as a public final field. Both inflate overloads end in bind,
 * so a returned binding always holds a non-null checkbox.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.fenrolio.android.R;

public final class ListItemSimpleCheckboxBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final MaterialCheckBox listItemSimpleCheckboxCheckbox;

  private ListItemSimpleCheckboxBinding(FrameLayout rootView,
      MaterialCheckBox listItemSimpleCheckboxCheckbox) {
    this.rootView = rootView;
    this.listItemSimpleCheckboxCheckbox = listItemSimpleCheckboxCheckbox;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ListItemSimpleCheckboxBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the parent supplies layout params, then adds the root only on
   * request. attachToParent true with a null parent fails at addView.
   */
  public static ListItemSimpleCheckboxBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_simple_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With one lookup, the block either returns the binding or falls through to a throw naming
   * listItem_simpleCheckbox_checkbox. A root that is not a FrameLayout throws ClassCastException
   * at the cast.
   */
  public static ListItemSimpleCheckboxBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.listItem_simpleCheckbox_checkbox;
      MaterialCheckBox listItemSimpleCheckboxCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (listItemSimpleCheckboxCheckbox == null) {
        break missingId;
      }

      return new ListItemSimpleCheckboxBinding((FrameLayout) rootView, listItemSimpleCheckboxCheckbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
