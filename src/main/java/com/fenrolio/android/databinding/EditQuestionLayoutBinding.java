/*
 * Holds typed references to the views of a question-editing layout whose root is a LinearLayout: a
 * label, a long-description text view and an answers container. inflate builds the layout and
 * passes its root to bind, and bind can also be called on a view inflated elsewhere. bind resolves
 * every child before the private constructor runs, so a returned binding never holds a null field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class EditQuestionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout visitEditQuestionAnswersContainer;

  @NonNull
  public final TextView visitEditQuestionLabel;

  @NonNull
  public final TextView visitEditQuestionLongDescription;

  /**
   * This is the same object as rootView, because bind passes the cast root for both parameters.
   */
  @NonNull
  public final LinearLayout visitEditQuestionToplevelContainer;

  private EditQuestionLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout visitEditQuestionAnswersContainer,
      @NonNull TextView visitEditQuestionLabel,
      @NonNull TextView visitEditQuestionLongDescription,
      @NonNull LinearLayout visitEditQuestionToplevelContainer) {
    this.rootView = rootView;
    this.visitEditQuestionAnswersContainer = visitEditQuestionAnswersContainer;
    this.visitEditQuestionLabel = visitEditQuestionLabel;
    this.visitEditQuestionLongDescription = visitEditQuestionLongDescription;
    this.visitEditQuestionToplevelContainer = visitEditQuestionToplevelContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach. The root is left detached and has no container
   * layout params, so the caller must add getRoot to a container itself.
   */
  @NonNull
  public static EditQuestionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditQuestionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attachToRoot false, so the inflater can build the root's layout params
    // without adding it. Any add happens below, and then parent must be non-null.
    View root = inflater.inflate(R.layout.edit_question_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditQuestionLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; a missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.visit_edit_question_answers_container;
      LinearLayout visitEditQuestionAnswersContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitEditQuestionAnswersContainer == null) {
        break missingId;
      }

      id = R.id.visit_edit_question_label;
      TextView visitEditQuestionLabel = ViewBindings.findChildViewById(rootView, id);
      if (visitEditQuestionLabel == null) {
        break missingId;
      }

      id = R.id.visit_edit_question_long_description;
      TextView visitEditQuestionLongDescription = ViewBindings.findChildViewById(rootView, id);
      if (visitEditQuestionLongDescription == null) {
        break missingId;
      }

      // The top-level container is the root itself rather than a child, so it is cast instead of
      // looked up. A root of another class throws ClassCastException here, after the three lookups
      // have succeeded.
      LinearLayout visitEditQuestionToplevelContainer = (LinearLayout) rootView;

      return new EditQuestionLayoutBinding((LinearLayout) rootView,
          visitEditQuestionAnswersContainer, visitEditQuestionLabel,
          visitEditQuestionLongDescription, visitEditQuestionToplevelContainer);
    }
    // This line is reached only through a break, so id still holds the first id whose lookup
    // returned null. getResourceName turns that id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
