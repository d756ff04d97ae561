/*
 * Wraps the views of the initial_sync_no_phone_screen layout in one object whose public fields are
 * all non-null. inflate builds the view tree and hands its root to bind, which looks up six views
 * by id and fails fast on the first one that is absent. Callers use getRoot to place the tree and
 * the fields to reach the buttons and text views; the object holds no other state and can be built
 * from an already inflated view through bind alone.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

public final class InitialSyncNoPhoneScreenBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView; bind casts the passed root to this type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCreateFreeAccount;

  @NonNull
  public final MaterialButton buttonIKnowUsername;

  @NonNull
  public final Button buttonTryAnotherNumber;

  @NonNull
  public final TextView dontHaveAccount;

  @NonNull
  public final TextView noAccountPhoneNumber;

  @NonNull
  public final TextView syncNoPhoneScreenPrompt;

  /**
   * Private so that every instance comes through bind, which has already checked each argument
   * against null.
   */
  private InitialSyncNoPhoneScreenBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonCreateFreeAccount, @NonNull MaterialButton buttonIKnowUsername,
      @NonNull Button buttonTryAnotherNumber, @NonNull TextView dontHaveAccount,
      @NonNull TextView noAccountPhoneNumber, @NonNull TextView syncNoPhoneScreenPrompt) {
    this.rootView = rootView;
    this.buttonCreateFreeAccount = buttonCreateFreeAccount;
    this.buttonIKnowUsername = buttonIKnowUsername;
    this.buttonTryAnotherNumber = buttonTryAnotherNumber;
    this.dontHaveAccount = dontHaveAccount;
    this.noAccountPhoneNumber = noAccountPhoneNumber;
    this.syncNoPhoneScreenPrompt = syncNoPhoneScreenPrompt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncNoPhoneScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncNoPhoneScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build fitting layout params, while attaching
    // is done by addView below; a true attachToParent with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.initial_sync_no_phone_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncNoPhoneScreenBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // If the first two buttons are found but button_try_another_number is not, id still holds that
    // id at the break, and the three later views are never looked up.
    missingId: {
      id = R.id.button_create_free_account;
      Button buttonCreateFreeAccount = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreateFreeAccount == null) {
        break missingId;
      }

      id = R.id.button_i_know_username;
      MaterialButton buttonIKnowUsername = ViewBindings.findChildViewById(rootView, id);
      if (buttonIKnowUsername == null) {
        break missingId;
      }

      id = R.id.button_try_another_number;
      Button buttonTryAnotherNumber = ViewBindings.findChildViewById(rootView, id);
      if (buttonTryAnotherNumber == null) {
        break missingId;
      }

      id = R.id.dont_have_account;
      TextView dontHaveAccount = ViewBindings.findChildViewById(rootView, id);
      if (dontHaveAccount == null) {
        break missingId;
      }

      id = R.id.no_account_phone_number;
      TextView noAccountPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (noAccountPhoneNumber == null) {
        break missingId;
      }

      id = R.id.sync_noPhoneScreen_prompt;
      TextView syncNoPhoneScreenPrompt = ViewBindings.findChildViewById(rootView, id);
      if (syncNoPhoneScreenPrompt == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a ScrollView.
      return new InitialSyncNoPhoneScreenBinding((ScrollView) rootView, buttonCreateFreeAccount,
          buttonIKnowUsername, buttonTryAnotherNumber, dontHaveAccount, noAccountPhoneNumber,
          syncNoPhoneScreenPrompt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
