/*
 * Binds list_item, a LinearLayout row holding one required TextView found by id. inflate passes
 * the new root to bind. bind looks up the TextView and throws a NullPointerException naming
 * list_item_name if it is absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listItemName;

  private ListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView listItemName) {
    this.rootView = rootView;
    this.listItemName = listItemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView after inflation.
   */
  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list_item_name;
      // Only the root's descendants are searched. A view with this id that is not a TextView
      // throws ClassCastException on assignment.
      TextView listItemName = ViewBindings.findChildViewById(rootView, id);
      if (listItemName == null) {
        break missingId;
      }

      // The root is cast only here, after the lookup succeeds. A root that is not a LinearLayout
      // therefore throws ClassCastException, not the missing-id exception.
      return new ListItemBinding((LinearLayout) rootView, listItemName);
    }
    // id can only be R.id.list_item_name at this point, since that is the sole lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
