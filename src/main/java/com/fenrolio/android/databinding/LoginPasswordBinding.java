/*
 * Gives typed access to the nine views of the login_password layout: a top control bar, a logo,
 * the user's full name, a warning that the password changed, the password box, a fingerprint image
 * button, a forgot-password text, the login button, and a footer note. Callers inflate the layout
 * through either inflate method or hand bind a root they already have. bind checks every view in
 * turn, so a returned binding never holds a null field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class LoginPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FooterNoteView activitySyncEnterPhoneNumberFooterNote;

  @NonNull
  public final MaterialButton buttonLogin;

  @NonNull
  public final ImageButton fingerprintImg;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final TextInputEditText loginPasswordTextbox;

  @NonNull
  public final ImageView loginPmdLogo;

  @NonNull
  public final TextView loginUserFullNameDisplay;

  @NonNull
  public final TextView loginWarningPasswordChanged;

  @NonNull
  public final FrameLayout topControlBar;

  /**
   * Private, so a binding is made only by bind, once all nine views have been found.
   */
  private LoginPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull FooterNoteView activitySyncEnterPhoneNumberFooterNote,
      @NonNull MaterialButton buttonLogin, @NonNull ImageButton fingerprintImg,
      @NonNull TextView forgotPassword, @NonNull TextInputEditText loginPasswordTextbox,
      @NonNull ImageView loginPmdLogo, @NonNull TextView loginUserFullNameDisplay,
      @NonNull TextView loginWarningPasswordChanged, @NonNull FrameLayout topControlBar) {
    this.rootView = rootView;
    this.activitySyncEnterPhoneNumberFooterNote = activitySyncEnterPhoneNumberFooterNote;
    this.buttonLogin = buttonLogin;
    this.fingerprintImg = fingerprintImg;
    this.forgotPassword = forgotPassword;
    this.loginPasswordTextbox = loginPasswordTextbox;
    this.loginPmdLogo = loginPmdLogo;
    this.loginUserFullNameDisplay = loginUserFullNameDisplay;
    this.loginWarningPasswordChanged = loginWarningPasswordChanged;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root has no parent layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout parameters. The root is
    // added by hand below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.login_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginPasswordBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so breaking out on a null view leaves id holding the first
    // missing id. Later views are not searched.
    missingId: {
      id = R.id.activity_syncEnterPhoneNumber_footerNote;
      // findViewById returns whatever view has this id. If that view is not a FooterNoteView, this
      // assignment throws ClassCastException rather than reaching the null check.
      FooterNoteView activitySyncEnterPhoneNumberFooterNote = rootView.findViewById(id);
      if (activitySyncEnterPhoneNumberFooterNote == null) {
        break missingId;
      }

      id = R.id.buttonLogin;
      MaterialButton buttonLogin = rootView.findViewById(id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.fingerprint_img;
      ImageButton fingerprintImg = rootView.findViewById(id);
      if (fingerprintImg == null) {
        break missingId;
      }

      id = R.id.forgotPassword;
      TextView forgotPassword = rootView.findViewById(id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.loginPasswordTextbox;
      TextInputEditText loginPasswordTextbox = rootView.findViewById(id);
      if (loginPasswordTextbox == null) {
        break missingId;
      }

      id = R.id.loginPmdLogo;
      ImageView loginPmdLogo = rootView.findViewById(id);
      if (loginPmdLogo == null) {
        break missingId;
      }

      id = R.id.loginUserFullNameDisplay;
      TextView loginUserFullNameDisplay = rootView.findViewById(id);
      if (loginUserFullNameDisplay == null) {
        break missingId;
      }

      id = R.id.login_warning_password_changed;
      TextView loginWarningPasswordChanged = rootView.findViewById(id);
      if (loginWarningPasswordChanged == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      FrameLayout topControlBar = rootView.findViewById(id);
      if (topControlBar == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast fails with ClassCastException.
      return new LoginPasswordBinding((LinearLayout) rootView,
          activitySyncEnterPhoneNumberFooterNote, buttonLogin, fingerprintImg, forgotPassword,
          loginPasswordTextbox, loginPmdLogo, loginUserFullNameDisplay, loginWarningPasswordChanged,
          topControlBar);
    }
    // Runs only after a break. The resource name of the id from the failed lookup is added to the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
