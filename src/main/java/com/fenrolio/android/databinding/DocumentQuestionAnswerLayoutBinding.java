/*
 * Wraps a table row that shows a question's answer, giving typed access to the row and its answer
 * TextView. The inflate methods build the row from its layout and hand it to bind. Callers may
 * also pass an already inflated row straight to bind. bind resolves the child views once, and the
 * instance then only holds them.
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

public final class DocumentQuestionAnswerLayoutBinding implements ViewBinding {
  /**
   * The same view that bind received; getRoot returns it unchanged.
   */
  private final TableRow rootView;

  public final TextView documentQuestionAnswer;

  public final TableRow documentQuestionAnswerRow;

  private DocumentQuestionAnswerLayoutBinding(TableRow rootView,
      TextView documentQuestionAnswer, TableRow documentQuestionAnswerRow) {
    this.rootView = rootView;
    this.documentQuestionAnswer = documentQuestionAnswer;
    this.documentQuestionAnswerRow = documentQuestionAnswerRow;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentQuestionAnswerLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionAnswerLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater uses parent only for layout parameters and
    // attaching is done by hand below; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.document_question_answer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionAnswerLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.document_question_answer;
      TextView documentQuestionAnswer = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionAnswer == null) {
        break missingId;
      }

      // The row is the root itself, so it is cast rather than searched for; a root that is not a
      // TableRow fails here with ClassCastException.
      TableRow documentQuestionAnswerRow = (TableRow) rootView;

      return new DocumentQuestionAnswerLayoutBinding((TableRow) rootView, documentQuestionAnswer,
          documentQuestionAnswerRow);
    }
    // Reached only through a break, with id still holding the lookup that failed, so the message
    // names that resource, e.g. the document_question_answer entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
