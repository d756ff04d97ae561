/*
 * Gives typed access to the views of the initial_sync_register_verify_identity layout: two header
 * labels, a code entry box, a submit button, and a row holding a text button for asking for a new
 * code. Both inflate methods build the view tree and end in bind, which also accepts a root
 * inflated elsewhere. bind finds every required view by id and throws at the first one absent, so
 * a returned binding always has all its fields set.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;

public final class InitialSyncRegisterVerifyIdentityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonNewVerificationCode;

  @NonNull
  public final MaterialButton buttonSubmit;

  @NonNull
  public final TextView loginHeaderLabelWelcome;

  @NonNull
  public final TextView loginSubHeaderLabel;

  @NonNull
  public final LinearLayout newVerificationCodeRow;

  @NonNull
  public final TextInputEditText verificationCodeTextbox;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private InitialSyncRegisterVerifyIdentityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonNewVerificationCode, @NonNull MaterialButton buttonSubmit,
      @NonNull TextView loginHeaderLabelWelcome, @NonNull TextView loginSubHeaderLabel,
      @NonNull LinearLayout newVerificationCodeRow,
      @NonNull TextInputEditText verificationCodeTextbox) {
    this.rootView = rootView;
    this.buttonNewVerificationCode = buttonNewVerificationCode;
    this.buttonSubmit = buttonSubmit;
    this.loginHeaderLabelWelcome = loginHeaderLabelWelcome;
    this.loginSubHeaderLabel = loginSubHeaderLabel;
    this.newVerificationCodeRow = newVerificationCodeRow;
    this.verificationCodeTextbox = verificationCodeTextbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncRegisterVerifyIdentityBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout parameters from a container and is not attached to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncRegisterVerifyIdentityBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can create layout parameters suited to it, while
    // attaching is left to the next lines. If attachToParent is true with a null parent, addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.initial_sync_register_verify_identity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncRegisterVerifyIdentityBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup. When a view is missing, the break leaves the
    // block with id naming exactly that view. Lookups run in field order and stop at the first
    // absent one.
    missingId: {
      id = R.id.buttonNewVerificationCode;
      TextView buttonNewVerificationCode = rootView.findViewById(id);
      if (buttonNewVerificationCode == null) {
        break missingId;
      }

      id = R.id.buttonSubmit;
      MaterialButton buttonSubmit = rootView.findViewById(id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.login_header_label_welcome;
      TextView loginHeaderLabelWelcome = rootView.findViewById(id);
      if (loginHeaderLabelWelcome == null) {
        break missingId;
      }

      id = R.id.login_sub_header_label;
      TextView loginSubHeaderLabel = rootView.findViewById(id);
      if (loginSubHeaderLabel == null) {
        break missingId;
      }

      id = R.id.newVerificationCodeRow;
      LinearLayout newVerificationCodeRow = rootView.findViewById(id);
      if (newVerificationCodeRow == null) {
        break missingId;
      }

      id = R.id.verificationCodeTextbox;
      TextInputEditText verificationCodeTextbox = rootView.findViewById(id);
      if (verificationCodeTextbox == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
      return new InitialSyncRegisterVerifyIdentityBinding((LinearLayout) rootView,
          buttonNewVerificationCode, buttonSubmit, loginHeaderLabelWelcome, loginSubHeaderLabel,
          newVerificationCodeRow, verificationCodeTextbox);
    }
    // Reached only through a break. The missing view's resource name, taken from the id left by
    // the failed step, goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
