/*
 * Wraps a table row that shows a document's title, giving typed access to the row and its title
 * TextView. The inflate methods build the row and defer to bind. bind finds the title by id and
 * takes the row from the root itself, so getRoot and documentTitleRow return the same TableRow.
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

public final class DocumentTitleLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  public final TextView documentTitle;

  public final TableRow documentTitleRow;

  private DocumentTitleLayoutBinding(TableRow rootView, TextView documentTitle,
      TableRow documentTitleRow) {
    this.rootView = rootView;
    this.documentTitle = documentTitle;
    this.documentTitleRow = documentTitleRow;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentTitleLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentTitleLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; attaching happens
    // below, and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.document_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentTitleLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.document_title;
      TextView documentTitle = ViewBindings.findChildViewById(rootView, id);
      if (documentTitle == null) {
        break missingId;
      }

      // The root itself is the row, so it is cast rather than searched for; a root of another type
      // throws ClassCastException here.
      TableRow documentTitleRow = (TableRow) rootView;

      return new DocumentTitleLayoutBinding((TableRow) rootView, documentTitle, documentTitleRow);
    }
    // Only the title lookup can break out of the block, so the message always names
    // document_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
