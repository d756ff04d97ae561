/*
 * Binds the select-style question editor: a RelativeLayout holding a label, a search field with a
 * clear button, a list, and top and bottom control bars. inflate loads the layout and defers to
 * bind. bind looks up each child by id in a fixed order and stops at the first one missing. The
 * root also serves as filtersScreenRootView, so getRoot and that field return the same object.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentQuestionEditSelectBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final LinearLayout bottomControlBar;

  public final TextView documentQuestionLabel;

  /**
   * Same object as rootView; bind never looks it up by id, it only casts the root.
   */
  public final RelativeLayout filtersScreenRootView;

  public final ListView list;

  public final ImageButton searchClearButton;

  public final LinearLayout searchContainer;

  public final EditText searchEditText;

  public final LinearLayout topControlBar;

  private DocumentQuestionEditSelectBinding(RelativeLayout rootView,
      LinearLayout bottomControlBar, TextView documentQuestionLabel,
      RelativeLayout filtersScreenRootView, ListView list,
      ImageButton searchClearButton, LinearLayout searchContainer,
      EditText searchEditText, LinearLayout topControlBar) {
    this.rootView = rootView;
    this.bottomControlBar = bottomControlBar;
    this.documentQuestionLabel = documentQuestionLabel;
    this.filtersScreenRootView = filtersScreenRootView;
    this.list = list;
    this.searchClearButton = searchClearButton;
    this.searchContainer = searchContainer;
    this.searchEditText = searchEditText;
    this.topControlBar = topControlBar;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static DocumentQuestionEditSelectBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionEditSelectBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; when attachToParent
    // is true, the view is added explicitly and parent must not be null.
    View root = inflater.inflate(R.layout.document_question_edit_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionEditSelectBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      // Lookups run in this order and the first null ends the block, so only one missing view is
      // ever reported: with both bottom_control_bar and top_control_bar absent, the message names
      // bottom_control_bar.
      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.document_question_label;
      TextView documentQuestionLabel = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionLabel == null) {
        break missingId;
      }

      // Cast, not looked up, because the root is this view; a root of any other type throws
      // ClassCastException here, after the first two lookups have passed.
      RelativeLayout filtersScreenRootView = (RelativeLayout) rootView;

      // This lookup uses the platform id android.R.id.list rather than an app id, so a missing
      // list is reported under the android package's resource name.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.searchClearButton;
      ImageButton searchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (searchClearButton == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field, so it and filtersScreenRootView end
      // up referring to one view.
      return new DocumentQuestionEditSelectBinding((RelativeLayout) rootView, bottomControlBar,
          documentQuestionLabel, filtersScreenRootView, list, searchClearButton, searchContainer,
          searchEditText, topControlBar);
    }
    // id still holds whichever lookup broke out of the block; getResourceName turns it into a
    // readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
