/*
 * Keeps typed references to the views of the login_password_screen layout so callers can reach
 * them without repeated lookups. The inflate methods build the view tree from the layout and pass
 * its root to bind. bind finds each required child by id and stores it in a final field, and
 * getRoot returns the top LinearLayout for the caller to show. If any child cannot be found, bind
 * throws a NullPointerException naming that id, so a binding that is returned has every field set.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

/**
 * Instances cannot change after construction: every reference is final and is set once, from the
 * views bind has already found.
 */
public final class LoginPasswordScreenBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type of the
   * ViewBinding contract to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names are camel-cased forms of the layout ids, so
   * activity_syncEnterPhoneNumber_footerNote becomes activitySyncEnterPhoneNumberFooterNote and
   * fingerprint_img becomes fingerprintImg.
   */
  @NonNull
  public final FooterNoteView activitySyncEnterPhoneNumberFooterNote;

  @NonNull
  public final MaterialButton buttonLogin;

  @NonNull
  public final MaterialButton buttonRequestSignInCode;

  @NonNull
  public final Button buttonUseASignInCode;

  @NonNull
  public final Button buttonUseYourPassword;

  @NonNull
  public final ImageButton fingerprintImg;

  @NonNull
  public final TextView forgotPassword1;

  @NonNull
  public final TextView forgotPassword2;

  @NonNull
  public final TextInputEditText loginPasswordTextbox;

  @NonNull
  public final ImageView loginPmdLogo;

  @NonNull
  public final TextView loginUserFullNameDisplay;

  @NonNull
  public final ViewFlipper loginViewFlipper;

  @NonNull
  public final TextView loginWarningPasswordChanged;

  @NonNull
  public final LinearLayout passwordFormContainer;

  @NonNull
  public final LinearLayout signinCodeContainer;

  @NonNull
  public final FrameLayout topControlBar;

  /**
   * The constructor is private, so bind is the only way in, and its null checks are the only guard
   * behind the NonNull annotations.
   */
  private LoginPasswordScreenBinding(@NonNull LinearLayout rootView,
      @NonNull FooterNoteView activitySyncEnterPhoneNumberFooterNote,
      @NonNull MaterialButton buttonLogin, @NonNull MaterialButton buttonRequestSignInCode,
      @NonNull Button buttonUseASignInCode, @NonNull Button buttonUseYourPassword,
      @NonNull ImageButton fingerprintImg, @NonNull TextView forgotPassword1,
      @NonNull TextView forgotPassword2, @NonNull TextInputEditText loginPasswordTextbox,
      @NonNull ImageView loginPmdLogo, @NonNull TextView loginUserFullNameDisplay,
      @NonNull ViewFlipper loginViewFlipper, @NonNull TextView loginWarningPasswordChanged,
      @NonNull LinearLayout passwordFormContainer, @NonNull LinearLayout signinCodeContainer,
      @NonNull FrameLayout topControlBar) {
    this.rootView = rootView;
    this.activitySyncEnterPhoneNumberFooterNote = activitySyncEnterPhoneNumberFooterNote;
    this.buttonLogin = buttonLogin;
    this.buttonRequestSignInCode = buttonRequestSignInCode;
    this.buttonUseASignInCode = buttonUseASignInCode;
    this.buttonUseYourPassword = buttonUseYourPassword;
    this.fingerprintImg = fingerprintImg;
    this.forgotPassword1 = forgotPassword1;
    this.forgotPassword2 = forgotPassword2;
    this.loginPasswordTextbox = loginPasswordTextbox;
    this.loginPmdLogo = loginPmdLogo;
    this.loginUserFullNameDisplay = loginUserFullNameDisplay;
    this.loginViewFlipper = loginViewFlipper;
    this.loginWarningPasswordChanged = loginWarningPasswordChanged;
    this.passwordFormContainer = passwordFormContainer;
    this.signinCodeContainer = signinCodeContainer;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginPasswordScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginPasswordScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent here while always attaching false lets the inflater build layout
    // parameters that suit the parent. Attaching is then left to the explicit addView below.
    View root = inflater.inflate(R.layout.login_password_screen, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view tree that was inflated elsewhere from this layout. The root must be a
   * LinearLayout, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static LoginPasswordScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A break jumps past the return to the error path, and id still holds the lookup that failed.
    missingId: {
      // The lookup order decides which id is reported. If both forgotPassword1 and loginPmdLogo
      // were missing, the message would name forgotPassword1, because it is checked first.
      id = R.id.activity_syncEnterPhoneNumber_footerNote;
      FooterNoteView activitySyncEnterPhoneNumberFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncEnterPhoneNumberFooterNote == null) {
        break missingId;
      }

      id = R.id.buttonLogin;
      MaterialButton buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.buttonRequestSignInCode;
      MaterialButton buttonRequestSignInCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonRequestSignInCode == null) {
        break missingId;
      }

      id = R.id.buttonUseASignInCode;
      Button buttonUseASignInCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonUseASignInCode == null) {
        break missingId;
      }

      id = R.id.buttonUseYourPassword;
      Button buttonUseYourPassword = ViewBindings.findChildViewById(rootView, id);
      if (buttonUseYourPassword == null) {
        break missingId;
      }

      id = R.id.fingerprint_img;
      ImageButton fingerprintImg = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintImg == null) {
        break missingId;
      }

      id = R.id.forgotPassword1;
      TextView forgotPassword1 = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword1 == null) {
        break missingId;
      }

      id = R.id.forgotPassword2;
      TextView forgotPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword2 == null) {
        break missingId;
      }

      id = R.id.loginPasswordTextbox;
      TextInputEditText loginPasswordTextbox = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordTextbox == null) {
        break missingId;
      }

      id = R.id.loginPmdLogo;
      ImageView loginPmdLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginPmdLogo == null) {
        break missingId;
      }

      id = R.id.loginUserFullNameDisplay;
      TextView loginUserFullNameDisplay = ViewBindings.findChildViewById(rootView, id);
      if (loginUserFullNameDisplay == null) {
        break missingId;
      }

      id = R.id.loginViewFlipper;
      ViewFlipper loginViewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (loginViewFlipper == null) {
        break missingId;
      }

      id = R.id.login_warning_password_changed;
      TextView loginWarningPasswordChanged = ViewBindings.findChildViewById(rootView, id);
      if (loginWarningPasswordChanged == null) {
        break missingId;
      }

      id = R.id.passwordFormContainer;
      LinearLayout passwordFormContainer = ViewBindings.findChildViewById(rootView, id);
      if (passwordFormContainer == null) {
        break missingId;
      }

      id = R.id.signinCodeContainer;
      LinearLayout signinCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (signinCodeContainer == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      FrameLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded.
      return new LoginPasswordScreenBinding((LinearLayout) rootView,
          activitySyncEnterPhoneNumberFooterNote, buttonLogin, buttonRequestSignInCode,
          buttonUseASignInCode, buttonUseYourPassword, fingerprintImg, forgotPassword1,
          forgotPassword2, loginPasswordTextbox, loginPmdLogo, loginUserFullNameDisplay,
          loginViewFlipper, loginWarningPasswordChanged, passwordFormContainer,
          signinCodeContainer, topControlBar);
    }
    // getResourceName gives the full "package:type/entry" form, for example
    // com.fenrolio.android:id/buttonLogin, which makes the message easier to trace than a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported; later ids are never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
