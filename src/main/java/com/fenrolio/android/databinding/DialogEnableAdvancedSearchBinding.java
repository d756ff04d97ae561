/*
 * Gives typed access to the two text views of the dialog_enable_advanced_search layout, a cancel
 * and a continue, so callers can attach their own handlers to them. Both inflate overloads go
 * through bind. bind finds both children by id, cancel first, and fails with the name of whichever
 * is missing. The binding holds no state beyond these final references.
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

public final class DialogEnableAdvancedSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogEnableAdvancedSearchCancel;

  @NonNull
  public final TextView dialogEnableAdvancedSearchContinue;

  private DialogEnableAdvancedSearchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialogEnableAdvancedSearchCancel,
      @NonNull TextView dialogEnableAdvancedSearchContinue) {
    this.rootView = rootView;
    this.dialogEnableAdvancedSearchCancel = dialogEnableAdvancedSearchCancel;
    this.dialogEnableAdvancedSearchContinue = dialogEnableAdvancedSearchContinue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnableAdvancedSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form supplies no parent, so no container layout parameters apply and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnableAdvancedSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the dialog's own LinearLayout. If the parent were
    // returned instead, bind would look up ids from the wrong view and cast the wrong root.
    View root = inflater.inflate(R.layout.dialog_enable_advanced_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnableAdvancedSearchBinding bind(@NonNull View rootView) {
    int id;
    // Cancel is looked up before continue. If both are missing, the message names cancel, because
    // the first break stops the search.
    missingId: {
      id = R.id.dialog_enableAdvancedSearch_cancel;
      TextView dialogEnableAdvancedSearchCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogEnableAdvancedSearchCancel == null) {
        break missingId;
      }

      id = R.id.dialog_enableAdvancedSearch_continue;
      TextView dialogEnableAdvancedSearchContinue = ViewBindings.findChildViewById(rootView, id);
      if (dialogEnableAdvancedSearchContinue == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogEnableAdvancedSearchBinding((LinearLayout) rootView,
          dialogEnableAdvancedSearchCancel, dialogEnableAdvancedSearchContinue);
    }
    // Converts the id of the first missing view into its resource name for the
    // NullPointerException text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
