/*
 * Binds the list_item_video_view_more_cell layout, a CardView root containing one TextView.
 * inflate builds the views from the layout, and bind finds the TextView by id, storing it in a
 * public final field or throwing if it is absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ListItemVideoViewMoreCellBinding implements ViewBinding {
  private final CardView rootView;

  public final TextView listItemVideoViewMoreCellText;

  private ListItemVideoViewMoreCellBinding(CardView rootView,
      TextView listItemVideoViewMoreCellText) {
    this.rootView = rootView;
    this.listItemVideoViewMoreCellText = listItemVideoViewMoreCellText;
  }

  @Override
  public CardView getRoot() {
    return rootView;
  }

  public static ListItemVideoViewMoreCellBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it only shapes the layout params during inflation. The view is
   * attached solely by the later addView, which requires parent to be non-null when attachToParent
   * is true.
   */
  public static ListItemVideoViewMoreCellBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_video_view_more_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListItemVideoViewMoreCellBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.listItem_videoViewMoreCell_text;
      TextView listItemVideoViewMoreCellText = ViewBindings.findChildViewById(rootView, id);
      if (listItemVideoViewMoreCellText == null) {
        break missingId;
      }

      return new ListItemVideoViewMoreCellBinding((CardView) rootView, listItemVideoViewMoreCellText);
    }
    // Reached only when the TextView lookup returned null; the message then carries the resource
    // name of listItem_videoViewMoreCell_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
