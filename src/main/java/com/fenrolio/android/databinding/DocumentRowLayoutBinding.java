/*
 * Wraps a table row whose content is a nested TableLayout, giving typed access to both. The
 * inflate methods build the row and defer to bind. bind casts the root to the row and then finds
 * the table by id. rootView and documentRow end up as the same object.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentRowLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  public final TableRow documentRow;

  public final TableLayout documentTable;

  private DocumentRowLayoutBinding(TableRow rootView, TableRow documentRow,
      TableLayout documentTable) {
    this.rootView = rootView;
    this.documentRow = documentRow;
    this.documentTable = documentTable;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentRowLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentRowLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; attaching happens
    // below, and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.document_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentRowLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      // The cast precedes any lookup, so a root that is not a TableRow throws ClassCastException
      // before the table is searched for.
      TableRow documentRow = (TableRow) rootView;

      id = R.id.document_table;
      TableLayout documentTable = ViewBindings.findChildViewById(rootView, id);
      if (documentTable == null) {
        break missingId;
      }

      return new DocumentRowLayoutBinding((TableRow) rootView, documentRow, documentTable);
    }
    // Only the table lookup sets id before a break, so the message always names document_table.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
