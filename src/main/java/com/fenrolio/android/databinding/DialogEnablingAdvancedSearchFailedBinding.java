/*
 * Gives typed access to the cancel and try-again text views of the
 * dialog_enabling_advanced_search_failed layout under its LinearLayout root. Callers inflate the
 * layout or pass an existing root. Either path ends in bind, which finds the two children by id
 * and builds the holder only when both exist. References are final and fixed at bind time.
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

public final class DialogEnablingAdvancedSearchFailedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogEnablingAdvancedSearchFailedCancel;

  @NonNull
  public final TextView dialogEnablingAdvancedSearchFailedTryAgain;

  private DialogEnablingAdvancedSearchFailedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialogEnablingAdvancedSearchFailedCancel,
      @NonNull TextView dialogEnablingAdvancedSearchFailedTryAgain) {
    this.rootView = rootView;
    this.dialogEnablingAdvancedSearchFailedCancel = dialogEnablingAdvancedSearchFailedCancel;
    this.dialogEnablingAdvancedSearchFailedTryAgain = dialogEnablingAdvancedSearchFailedTryAgain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnablingAdvancedSearchFailedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the root without container layout parameters and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnablingAdvancedSearchFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false, so the returned view is this dialog's root. Any attaching to
    // the parent is done explicitly, only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_enabling_advanced_search_failed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnablingAdvancedSearchFailedBinding bind(@NonNull View rootView) {
    int id;
    // Cancel is checked before try-again. id is updated before each lookup, so a break leaves it
    // naming the view that stopped the search.
    missingId: {
      id = R.id.dialog_enablingAdvancedSearchFailed_cancel;
      TextView dialogEnablingAdvancedSearchFailedCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogEnablingAdvancedSearchFailedCancel == null) {
        break missingId;
      }

      id = R.id.dialog_enablingAdvancedSearchFailed_tryAgain;
      TextView dialogEnablingAdvancedSearchFailedTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (dialogEnablingAdvancedSearchFailedTryAgain == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout. Another root type throws ClassCastException here
      // even when both children exist.
      return new DialogEnablingAdvancedSearchFailedBinding((LinearLayout) rootView,
          dialogEnablingAdvancedSearchFailedCancel, dialogEnablingAdvancedSearchFailedTryAgain);
    }
    // Only missing children reach this line. The resource name makes the failure message identify
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
