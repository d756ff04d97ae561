/*
 * Binds the initial_sync_login layout, a ScrollView root holding eleven named children: a footer
 * note, a start button, a sign-in-code button, a logo, a code container, a top control bar,
 * username and password inputs, and text views for forgot-password, a fatal error and a name.
 * inflate creates the tree and passes it to bind. bind resolves the children in alphabetical order
 * of field name within one labeled block and returns a holder only when all eleven are found. The
 * first missing child ends the search and is named in a NullPointerException.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Looked up by activity_syncEnterPhoneNumber_footerNote, the same id that
   * InitialSyncEnterPhoneNumberBinding uses for its footer note.
   */
  @NonNull
  public final FooterNoteView activitySyncEnterPhoneNumberFooterNote;

  @NonNull
  public final MaterialButton buttonStartInitialSync;

  @NonNull
  public final Button buttonUseSignInCode;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final TextView initialSyncFatalError;

  @NonNull
  public final ImageView loginPmdLogo;

  /**
   * Declared as a plain TextView, unlike the username and password fields, which are
   * TextInputEditText.
   */
  @NonNull
  public final TextView nameTextbox;

  @NonNull
  public final LinearLayout orCodeContainer;

  @NonNull
  public final TextInputEditText passwordTextbox;

  @NonNull
  public final FrameLayout topControlBar;

  @NonNull
  public final TextInputEditText usernameTextbox;

  private InitialSyncLoginBinding(@NonNull ScrollView rootView,
      @NonNull FooterNoteView activitySyncEnterPhoneNumberFooterNote,
      @NonNull MaterialButton buttonStartInitialSync, @NonNull Button buttonUseSignInCode,
      @NonNull TextView forgotPassword, @NonNull TextView initialSyncFatalError,
      @NonNull ImageView loginPmdLogo, @NonNull TextView nameTextbox,
      @NonNull LinearLayout orCodeContainer, @NonNull TextInputEditText passwordTextbox,
      @NonNull FrameLayout topControlBar, @NonNull TextInputEditText usernameTextbox) {
    this.rootView = rootView;
    this.activitySyncEnterPhoneNumberFooterNote = activitySyncEnterPhoneNumberFooterNote;
    this.buttonStartInitialSync = buttonStartInitialSync;
    this.buttonUseSignInCode = buttonUseSignInCode;
    this.forgotPassword = forgotPassword;
    this.initialSyncFatalError = initialSyncFatalError;
    this.loginPmdLogo = loginPmdLogo;
    this.nameTextbox = nameTextbox;
    this.orCodeContainer = orCodeContainer;
    this.passwordTextbox = passwordTextbox;
    this.topControlBar = topControlBar;
    this.usernameTextbox = usernameTextbox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done by addView below, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.initial_sync_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncLoginBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Eleven lookups run in sequence. When several children are absent, only the first one in this
    // order, starting at the footer note, is named in the exception.
    missingId: {
      id = R.id.activity_syncEnterPhoneNumber_footerNote;
      FooterNoteView activitySyncEnterPhoneNumberFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncEnterPhoneNumberFooterNote == null) {
        break missingId;
      }

      id = R.id.buttonStartInitialSync;
      MaterialButton buttonStartInitialSync = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartInitialSync == null) {
        break missingId;
      }

      id = R.id.buttonUseSignInCode;
      Button buttonUseSignInCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonUseSignInCode == null) {
        break missingId;
      }

      id = R.id.forgotPassword;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.initial_sync_fatal_error;
      TextView initialSyncFatalError = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncFatalError == null) {
        break missingId;
      }

      id = R.id.loginPmdLogo;
      ImageView loginPmdLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginPmdLogo == null) {
        break missingId;
      }

      id = R.id.nameTextbox;
      TextView nameTextbox = ViewBindings.findChildViewById(rootView, id);
      if (nameTextbox == null) {
        break missingId;
      }

      id = R.id.orCodeContainer;
      LinearLayout orCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (orCodeContainer == null) {
        break missingId;
      }

      id = R.id.passwordTextbox;
      TextInputEditText passwordTextbox = ViewBindings.findChildViewById(rootView, id);
      if (passwordTextbox == null) {
        break missingId;
      }

      // Uses the same id name as top_control_bar in IncomingCallBinding but expects a FrameLayout
      // here. A view of another class under this id fails the cast on assignment.
      id = R.id.top_control_bar;
      FrameLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      id = R.id.usernameTextbox;
      TextInputEditText usernameTextbox = ViewBindings.findChildViewById(rootView, id);
      if (usernameTextbox == null) {
        break missingId;
      }

      // Reached only when all eleven locals are non-null, which is what makes the @NonNull field
      // annotations hold.
      return new InitialSyncLoginBinding((ScrollView) rootView,
          activitySyncEnterPhoneNumberFooterNote, buttonStartInitialSync, buttonUseSignInCode,
          forgotPassword, initialSyncFatalError, loginPmdLogo, nameTextbox, orCodeContainer,
          passwordTextbox, topControlBar, usernameTextbox);
    }
    // Example: with passwordTextbox absent, the eight earlier lookups succeed and id stays
    // R.id.passwordTextbox. The message then ends with that id's package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
