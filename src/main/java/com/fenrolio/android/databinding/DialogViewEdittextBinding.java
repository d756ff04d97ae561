/*
 * Gives typed access to the single EditText in the dialog_view_edittext layout, whose root is a
 * FrameLayout. Inflating goes through bind. bind finds the text field by id and throws a
 * NullPointerException naming that id if it is not there.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DialogViewEdittextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText dialogViewEditText;

  private DialogViewEdittextBinding(@NonNull FrameLayout rootView,
      @NonNull EditText dialogViewEditText) {
    this.rootView = rootView;
    this.dialogViewEditText = dialogViewEditText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogViewEdittextBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the FrameLayout root unattached and without container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the returned view is the FrameLayout root. The parent
    // is joined only by the explicit addView below.
    View root = inflater.inflate(R.layout.dialog_view_edittext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewEdittextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only required child. Its id is stored first so the shared throw path can report it.
      id = R.id.dialogView_editText;
      EditText dialogViewEditText = ViewBindings.findChildViewById(rootView, id);
      if (dialogViewEditText == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout.
      return new DialogViewEdittextBinding((FrameLayout) rootView, dialogViewEditText);
    }
    // Converts the missing field's id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
