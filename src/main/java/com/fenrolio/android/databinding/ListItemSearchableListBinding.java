/*
 * Binds the list_item_searchable_list row: a LinearLayout root with a FrameLayout and a TextView
 * found by id. inflate produces the view tree and passes it to bind, which must find both children
 * or throw before any binding exists.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ListItemSearchableListBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout listItemSearchableListAdd;

  public final TextView listItemSearchableListText;

  private ListItemSearchableListBinding(LinearLayout rootView,
      FrameLayout listItemSearchableListAdd, TextView listItemSearchableListText) {
    this.rootView = rootView;
    this.listItemSearchableListAdd = listItemSearchableListAdd;
    this.listItemSearchableListText = listItemSearchableListText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ListItemSearchableListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view itself, and the parent is used only for layout params.
   * addView runs when attachToParent is true, and parent must then be non-null.
   */
  public static ListItemSearchableListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_searchable_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up listItem_searchableList_add first and then the text. If the add view is absent, the
   * text lookup never runs and the error names listItem_searchableList_add.
   */
  public static ListItemSearchableListBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.listItem_searchableList_add;
      FrameLayout listItemSearchableListAdd = ViewBindings.findChildViewById(rootView, id);
      if (listItemSearchableListAdd == null) {
        break missingId;
      }

      id = R.id.listItem_searchableList_text;
      TextView listItemSearchableListText = ViewBindings.findChildViewById(rootView, id);
      if (listItemSearchableListText == null) {
        break missingId;
      }

      return new ListItemSearchableListBinding((LinearLayout) rootView, listItemSearchableListAdd,
          listItemSearchableListText);
    }
    // getResourceName converts the numeric id kept in id into a readable name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
