/*
 * Binds the initial_sync_register_set_password layout, whose root is a LinearLayout holding a
 * password TextInputEditText, a ProgressBar, a submit MaterialButton, header and strength text
 * views and a FooterNoteView. inflate turns the layout resource into a view tree, and bind gathers
 * the eight views by id into final fields. bind throws a NullPointerException that names the first
 * id it fails to find. Every field of a returned binding is therefore set, and the object keeps
 * nothing beyond these references.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncRegisterSetPasswordBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; bind casts the given root to this class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FooterNoteView activityRegistrationFooter;

  /**
   * Declared as TextInputEditText, so bind's generic lookup casts the view under this id to that
   * class and throws ClassCastException if it is a plain EditText or any other view.
   */
  @NonNull
  public final TextInputEditText activitySyncRegisterSetPasswordPassword;

  @NonNull
  public final ProgressBar activitySyncRegisterSetPasswordProgress;

  /**
   * The error and instructions text views are separate fields; the binding sets neither their text
   * nor their visibility.
   */
  @NonNull
  public final TextView activitySyncRegisterSetPasswordStrengthError;

  @NonNull
  public final TextView activitySyncRegisterSetPasswordStrengthInstructions;

  @NonNull
  public final MaterialButton activitySyncRegisterSetPasswordSubmit;

  @NonNull
  public final TextView loginHeaderLabelWelcome;

  @NonNull
  public final TextView loginSubHeaderLabel;

  /**
   * Private, so instances come only from bind; several parameters share the TextView type, so only
   * argument order keeps each label in its own field.
   */
  private InitialSyncRegisterSetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull FooterNoteView activityRegistrationFooter,
      @NonNull TextInputEditText activitySyncRegisterSetPasswordPassword,
      @NonNull ProgressBar activitySyncRegisterSetPasswordProgress,
      @NonNull TextView activitySyncRegisterSetPasswordStrengthError,
      @NonNull TextView activitySyncRegisterSetPasswordStrengthInstructions,
      @NonNull MaterialButton activitySyncRegisterSetPasswordSubmit,
      @NonNull TextView loginHeaderLabelWelcome, @NonNull TextView loginSubHeaderLabel) {
    this.rootView = rootView;
    this.activityRegistrationFooter = activityRegistrationFooter;
    this.activitySyncRegisterSetPasswordPassword = activitySyncRegisterSetPasswordPassword;
    this.activitySyncRegisterSetPasswordProgress = activitySyncRegisterSetPasswordProgress;
    this.activitySyncRegisterSetPasswordStrengthError = activitySyncRegisterSetPasswordStrengthError;
    this.activitySyncRegisterSetPasswordStrengthInstructions = activitySyncRegisterSetPasswordStrengthInstructions;
    this.activitySyncRegisterSetPasswordSubmit = activitySyncRegisterSetPasswordSubmit;
    this.loginHeaderLabelWelcome = loginHeaderLabelWelcome;
    this.loginSubHeaderLabel = loginSubHeaderLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncRegisterSetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncRegisterSetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params for it, while attachToRoot
    // false keeps the returned view the layout root; addView below attaches it and throws
    // NullPointerException if attachToParent is true with no parent.
    View root = inflater.inflate(R.layout.initial_sync_register_set_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncRegisterSetPasswordBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run in a fixed order from the footer to the sub-header label; if only the progress
    // bar is missing, the footer and password field are found, id becomes the progress id, and the
    // five later views are never searched for.
    missingId: {
      id = R.id.activity_registration_footer;
      FooterNoteView activityRegistrationFooter = ViewBindings.findChildViewById(rootView, id);
      if (activityRegistrationFooter == null) {
        break missingId;
      }

      id = R.id.activity_syncRegisterSetPassword_password;
      TextInputEditText activitySyncRegisterSetPasswordPassword = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncRegisterSetPasswordPassword == null) {
        break missingId;
      }

      id = R.id.activity_syncRegisterSetPassword_progress;
      ProgressBar activitySyncRegisterSetPasswordProgress = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncRegisterSetPasswordProgress == null) {
        break missingId;
      }

      id = R.id.activity_syncRegisterSetPassword_strengthError;
      TextView activitySyncRegisterSetPasswordStrengthError = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncRegisterSetPasswordStrengthError == null) {
        break missingId;
      }

      id = R.id.activity_syncRegisterSetPassword_strengthInstructions;
      TextView activitySyncRegisterSetPasswordStrengthInstructions = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncRegisterSetPasswordStrengthInstructions == null) {
        break missingId;
      }

      id = R.id.activity_syncRegisterSetPassword_submit;
      MaterialButton activitySyncRegisterSetPasswordSubmit = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncRegisterSetPasswordSubmit == null) {
        break missingId;
      }

      id = R.id.login_header_label_welcome;
      TextView loginHeaderLabelWelcome = ViewBindings.findChildViewById(rootView, id);
      if (loginHeaderLabelWelcome == null) {
        break missingId;
      }

      id = R.id.login_sub_header_label;
      TextView loginSubHeaderLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginSubHeaderLabel == null) {
        break missingId;
      }

      return new InitialSyncRegisterSetPasswordBinding((LinearLayout) rootView,
          activityRegistrationFooter, activitySyncRegisterSetPasswordPassword,
          activitySyncRegisterSetPasswordProgress, activitySyncRegisterSetPasswordStrengthError,
          activitySyncRegisterSetPasswordStrengthInstructions, activitySyncRegisterSetPasswordSubmit,
          loginHeaderLabelWelcome, loginSubHeaderLabel);
    }
    // getResourceName turns the int id back into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
