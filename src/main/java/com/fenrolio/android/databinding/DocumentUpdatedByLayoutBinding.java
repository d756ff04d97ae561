/*
 * Wraps a table row that shows who last updated a document, giving typed access to the row and its
 * TextView. The inflate methods build the row and defer to bind. bind finds the text view by id
 * and takes the row from the root itself, so getRoot and documentUpdatedByRow return the same
 * TableRow.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentUpdatedByLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  public final TextView documentUpdatedBy;

  public final TableRow documentUpdatedByRow;

  private DocumentUpdatedByLayoutBinding(TableRow rootView,
      TextView documentUpdatedBy, TableRow documentUpdatedByRow) {
    this.rootView = rootView;
    this.documentUpdatedBy = documentUpdatedBy;
    this.documentUpdatedByRow = documentUpdatedByRow;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentUpdatedByLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentUpdatedByLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; attaching happens
    // below, and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.document_updated_by_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentUpdatedByLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.document_updated_by;
      TextView documentUpdatedBy = ViewBindings.findChildViewById(rootView, id);
      if (documentUpdatedBy == null) {
        break missingId;
      }

      // The root itself is the row, so it is cast rather than searched for; a root of another type
      // throws ClassCastException here.
      TableRow documentUpdatedByRow = (TableRow) rootView;

      return new DocumentUpdatedByLayoutBinding((TableRow) rootView, documentUpdatedBy,
          documentUpdatedByRow);
    }
    // Only the document_updated_by lookup can break out of the block, so that is the name the
    // message always carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
