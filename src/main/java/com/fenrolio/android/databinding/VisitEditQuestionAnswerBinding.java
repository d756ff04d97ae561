/*
 * Holds typed references to the two child views of the visit_edit_question_answer layout: an
 * ImageView and a TextView under a LinearLayout root. inflate builds the tree detached, may add it
 * to a parent, and passes the root to bind. bind resolves the ImageView first, then the TextView,
 * and throws a NullPointerException naming the first ID it can't find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class VisitEditQuestionAnswerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView visitEditQuestionAnswerCheckmark;

  @NonNull
  public final TextView visitEditQuestionAnswerLabel;

  private VisitEditQuestionAnswerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView visitEditQuestionAnswerCheckmark,
      @NonNull TextView visitEditQuestionAnswerLabel) {
    this.rootView = rootView;
    this.visitEditQuestionAnswerCheckmark = visitEditQuestionAnswerCheckmark;
    this.visitEditQuestionAnswerLabel = visitEditQuestionAnswerLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VisitEditQuestionAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VisitEditQuestionAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; passing attachToParent as true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.visit_edit_question_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VisitEditQuestionAnswerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id records each ID before its lookup, so a break leaves it naming the view that was not
    // found.
    missingId: {
      id = R.id.visit_edit_question_answer_checkmark;
      ImageView visitEditQuestionAnswerCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (visitEditQuestionAnswerCheckmark == null) {
        break missingId;
      }

      id = R.id.visit_edit_question_answer_label;
      TextView visitEditQuestionAnswerLabel = ViewBindings.findChildViewById(rootView, id);
      if (visitEditQuestionAnswerLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout, even when both
      // children were found.
      return new VisitEditQuestionAnswerBinding((LinearLayout) rootView,
          visitEditQuestionAnswerCheckmark, visitEditQuestionAnswerLabel);
    }
    // For example, if only the checkmark is found, id still holds
    // visit_edit_question_answer_label, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
