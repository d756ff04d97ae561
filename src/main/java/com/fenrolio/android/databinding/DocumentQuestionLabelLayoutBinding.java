/*
 * Wraps a table row that shows a question's label, giving typed access to the row and its label
 * TextView. The inflate methods build the row and defer to bind. bind finds the label by id and
 * takes the row from the root itself, so getRoot and documentQuestionLabelRow return the same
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

public final class DocumentQuestionLabelLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  public final TextView documentQuestionLabel;

  public final TableRow documentQuestionLabelRow;

  private DocumentQuestionLabelLayoutBinding(TableRow rootView,
      TextView documentQuestionLabel, TableRow documentQuestionLabelRow) {
    this.rootView = rootView;
    this.documentQuestionLabel = documentQuestionLabel;
    this.documentQuestionLabelRow = documentQuestionLabelRow;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentQuestionLabelLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionLabelLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; attaching happens
    // below, and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.document_question_label_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionLabelLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.document_question_label;
      TextView documentQuestionLabel = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionLabel == null) {
        break missingId;
      }

      // The root itself is the row, so it is cast rather than searched for; a root of another type
      // throws ClassCastException here.
      TableRow documentQuestionLabelRow = (TableRow) rootView;

      return new DocumentQuestionLabelLayoutBinding((TableRow) rootView, documentQuestionLabel,
          documentQuestionLabelRow);
    }
    // Only the label lookup can break out of the block, so the message always names
    // document_question_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
