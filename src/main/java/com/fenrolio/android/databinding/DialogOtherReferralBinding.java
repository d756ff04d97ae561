/*
 * Gives typed access to the two name fields of the dialog_other_referral layout, whose root is a
 * TableLayout. The root is also exposed through its own field. Inflating goes through bind, which
 * finds the first-name and last-name fields by id in that order and stops at the first one absent.
 * No lookup is made for the root field; it comes from casting the root view itself.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DialogOtherReferralBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final EditText dialogOtherReferralFirstName;

  @NonNull
  public final EditText dialogOtherReferralLastName;

  /**
   * Refers to the same object as rootView, so changes through either reference affect the one
   * TableLayout.
   */
  @NonNull
  public final TableLayout dialogOtherReferralLayoutRoot;

  private DialogOtherReferralBinding(@NonNull TableLayout rootView,
      @NonNull EditText dialogOtherReferralFirstName,
      @NonNull EditText dialogOtherReferralLastName,
      @NonNull TableLayout dialogOtherReferralLayoutRoot) {
    this.rootView = rootView;
    this.dialogOtherReferralFirstName = dialogOtherReferralFirstName;
    this.dialogOtherReferralLastName = dialogOtherReferralLastName;
    this.dialogOtherReferralLayoutRoot = dialogOtherReferralLayoutRoot;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtherReferralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtherReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the TableLayout root itself, which bind casts and
    // searches.
    View root = inflater.inflate(R.layout.dialog_other_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtherReferralBinding bind(@NonNull View rootView) {
    int id;
    // Only the two text fields can be missing. id tracks whichever was just looked up, so the
    // throw below names it.
    missingId: {
      id = R.id.dialog_other_referral_first_name;
      EditText dialogOtherReferralFirstName = ViewBindings.findChildViewById(rootView, id);
      if (dialogOtherReferralFirstName == null) {
        break missingId;
      }

      id = R.id.dialog_other_referral_last_name;
      EditText dialogOtherReferralLastName = ViewBindings.findChildViewById(rootView, id);
      if (dialogOtherReferralLastName == null) {
        break missingId;
      }

      // Taken by casting the root rather than by a child lookup, so this step cannot break to the
      // missing-id exit. It still requires a TableLayout root.
      TableLayout dialogOtherReferralLayoutRoot = (TableLayout) rootView;

      return new DialogOtherReferralBinding((TableLayout) rootView, dialogOtherReferralFirstName,
          dialogOtherReferralLastName, dialogOtherReferralLayoutRoot);
    }
    // Turns the id of the missing name field into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
