/*
 * Binds a table row for a time span: start and end Buttons, a duration TextView, and a clear
 * FrameLayout inside a container FrameLayout. The inflate methods load the layout and pass it to
 * bind, which finds every child by id before building the binding. The row field is the root
 * itself, so getRoot and documentQuestionTimeSpanRow return the same object.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DocumentQuestionEditableTimeSpanLayoutBinding implements ViewBinding {
  private final TableRow rootView;

  /**
   * Found by its own id, separately from the container below; bind checks only that each exists
   * under the root, not how the two are nested.
   */
  public final FrameLayout documentQuestionTimeSpanClear;

  public final FrameLayout documentQuestionTimeSpanClearContainer;

  public final TextView documentQuestionTimeSpanDuration;

  public final Button documentQuestionTimeSpanEnd;

  /**
   * Same object as rootView; taken by cast, never looked up.
   */
  public final TableRow documentQuestionTimeSpanRow;

  public final Button documentQuestionTimeSpanStart;

  private DocumentQuestionEditableTimeSpanLayoutBinding(TableRow rootView,
      FrameLayout documentQuestionTimeSpanClear,
      FrameLayout documentQuestionTimeSpanClearContainer,
      TextView documentQuestionTimeSpanDuration,
      Button documentQuestionTimeSpanEnd, TableRow documentQuestionTimeSpanRow,
      Button documentQuestionTimeSpanStart) {
    this.rootView = rootView;
    this.documentQuestionTimeSpanClear = documentQuestionTimeSpanClear;
    this.documentQuestionTimeSpanClearContainer = documentQuestionTimeSpanClearContainer;
    this.documentQuestionTimeSpanDuration = documentQuestionTimeSpanDuration;
    this.documentQuestionTimeSpanEnd = documentQuestionTimeSpanEnd;
    this.documentQuestionTimeSpanRow = documentQuestionTimeSpanRow;
    this.documentQuestionTimeSpanStart = documentQuestionTimeSpanStart;
  }

  @Override
  public TableRow getRoot() {
    return rootView;
  }

  public static DocumentQuestionEditableTimeSpanLayoutBinding inflate(
      LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DocumentQuestionEditableTimeSpanLayoutBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout parameters; when attachToParent
    // is true, the view is added explicitly and parent must not be null.
    View root = inflater.inflate(R.layout.document_question_editable_time_span_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DocumentQuestionEditableTimeSpanLayoutBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    missingId: {
      // Order is clear, clear container, duration, end, then start, and the first null ends the
      // block: with both duration and start missing, only the duration id is named in the
      // exception.
      id = R.id.document_question_timeSpan_clear;
      FrameLayout documentQuestionTimeSpanClear = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionTimeSpanClear == null) {
        break missingId;
      }

      id = R.id.document_question_timeSpan_clearContainer;
      FrameLayout documentQuestionTimeSpanClearContainer = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionTimeSpanClearContainer == null) {
        break missingId;
      }

      id = R.id.document_question_timeSpan_duration;
      TextView documentQuestionTimeSpanDuration = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionTimeSpanDuration == null) {
        break missingId;
      }

      id = R.id.document_question_timeSpan_end;
      Button documentQuestionTimeSpanEnd = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionTimeSpanEnd == null) {
        break missingId;
      }

      // The cast comes after four lookups, so a wrong root type is reported as a missing child
      // when one of those lookups fails first, and as ClassCastException otherwise.
      TableRow documentQuestionTimeSpanRow = (TableRow) rootView;

      id = R.id.document_question_timeSpan_start;
      Button documentQuestionTimeSpanStart = ViewBindings.findChildViewById(rootView, id);
      if (documentQuestionTimeSpanStart == null) {
        break missingId;
      }

      // rootView and documentQuestionTimeSpanRow receive the same TableRow, cast twice.
      return new DocumentQuestionEditableTimeSpanLayoutBinding((TableRow) rootView,
          documentQuestionTimeSpanClear, documentQuestionTimeSpanClearContainer,
          documentQuestionTimeSpanDuration, documentQuestionTimeSpanEnd,
          documentQuestionTimeSpanRow, documentQuestionTimeSpanStart);
    }
    // id still holds whichever lookup broke out of the block; getResourceName turns it into a
    // readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
