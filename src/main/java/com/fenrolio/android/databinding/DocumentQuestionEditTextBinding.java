/*
 * Binds the free-text answer editor: a LinearLayout holding a label, an EditText, a done Button
 * inside its own container, and a top control bar. Either inflate overload builds the view tree
 * and passes it to bind. bind must find all five children by id before it constructs the binding.
 * The fields are final, so each binding keeps pointing at the same views for its lifetime.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentQuestionEditTextBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout documentQuestionDoneContainer;

  public final Button editTextAnswerDone;

  public final EditText editTextAnswerEditor;

  public final TextView editTextAnswerLabel;

  public final LinearLayout topControlBar;

  private DocumentQuestionEditTextBinding(LinearLayout rootView,
      LinearLayout documentQuestionDoneContainer, Button editTextAnswerDone,
      EditText editTextAnswerEditor, TextView editTextAnswerLabel,
      LinearLayout topControlBar) {
    this.rootView = rootView;
    this.documentQuestionDoneContainer = documentQuestionDoneContainer;
    this.editTextAnswerDone = editTextAnswerDone;
    this.editTextAnswerEditor = editTextAnswerEditor;
    this.editTextAnswerLabel = editTextAnswerLabel;
    this.topControlBar = topControlBar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  public static DocumentQuestionEditTextBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionEditTextBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; when attachToParent
    // is true, the view is added explicitly and parent must not be null.
    View root = inflater.inflate(R.layout.document_question_edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionEditTextBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      // Five lookups, each searching below the root; the first one that returns null ends the
      // block, so the reported id is always the earliest missing one in this order.
      id = R.id.document_question_done_container;
      LinearLayout documentQuestionDoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionDoneContainer == null) {
        break missingId;
      }

      id = R.id.edit_text_answer_done;
      Button editTextAnswerDone = ViewBindings.findChildViewById(rootView, id);
      if (editTextAnswerDone == null) {
        break missingId;
      }

      id = R.id.edit_text_answer_editor;
      EditText editTextAnswerEditor = ViewBindings.findChildViewById(rootView, id);
      if (editTextAnswerEditor == null) {
        break missingId;
      }

      id = R.id.edit_text_answer_label;
      TextView editTextAnswerLabel = ViewBindings.findChildViewById(rootView, id);
      if (editTextAnswerLabel == null) {
        break missingId;
      }

      // DocumentQuestionEditSelectBinding looks up the same R.id.top_control_bar; each binding
      // searches only under its own root, so the two do not interfere.
      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // The cast is unchecked: a root that is not a LinearLayout throws ClassCastException, but
      // only after all five lookups have succeeded.
      return new DocumentQuestionEditTextBinding((LinearLayout) rootView,
          documentQuestionDoneContainer, editTextAnswerDone, editTextAnswerEditor,
          editTextAnswerLabel, topControlBar);
    }
    // id still holds whichever lookup broke out of the block; getResourceName turns it into a
    // readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
