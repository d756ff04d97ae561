/*
 * Binds a table row whose only required child is a Button, presumably the control for editing an
 * answer. inflate builds the row and defers to bind, which casts the root to the row and then
 * finds the button. The root is stored twice, as rootView and as documentQuestionAnswerRow, both
 * holding the same TableRow.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentQuestionEditableAnswerLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  public final TableRow documentQuestionAnswerRow;

  public final Button documentQuestionButton;

  private DocumentQuestionEditableAnswerLayoutBinding(TableRow rootView,
      TableRow documentQuestionAnswerRow, Button documentQuestionButton) {
    this.rootView = rootView;
    this.documentQuestionAnswerRow = documentQuestionAnswerRow;
    this.documentQuestionButton = documentQuestionButton;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentQuestionEditableAnswerLayoutBinding inflate(
      LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionEditableAnswerLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; when attachToParent
    // is true, the view is added explicitly and parent must not be null.
    View root = inflater.inflate(R.layout.document_question_editable_answer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionEditableAnswerLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      // The cast runs before id is ever assigned, so a root that is not a TableRow throws
      // ClassCastException first; the code still compiles because the only break follows an
      // assignment to id.
      TableRow documentQuestionAnswerRow = (TableRow) rootView;

      id = R.id.document_question_button;
      Button documentQuestionButton = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionButton == null) {
        break missingId;
      }

      return new DocumentQuestionEditableAnswerLayoutBinding((TableRow) rootView,
          documentQuestionAnswerRow, documentQuestionButton);
    }
    // Only the button lookup can get here, so the message always names document_question_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
