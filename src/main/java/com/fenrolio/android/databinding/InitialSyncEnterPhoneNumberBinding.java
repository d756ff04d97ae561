/*
 * Binds the initial_sync_enter_phone_number layout, under a ScrollView root, to a FooterNoteView,
 * a submit MaterialButton, a logo ImageView and a phone-number EditText. Both inflate methods end
 * in bind, which resolves the four children by id one at a time and builds the holder only once
 * all are found. A missing child stops the lookups at that point and raises a NullPointerException
 * carrying its resource name. A layout that matches only in part therefore never yields an
 * instance.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncEnterPhoneNumberBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FooterNoteView activitySyncEnterPhoneNumberFooterNote;

  @NonNull
  public final MaterialButton buttonPhoneNumberSubmit;

  @NonNull
  public final ImageView loginPmdLogo;

  @NonNull
  public final EditText phoneNumberTextbox;

  /**
   * Private: only bind calls it, after every reference has been checked against null.
   */
  private InitialSyncEnterPhoneNumberBinding(@NonNull ScrollView rootView,
      @NonNull FooterNoteView activitySyncEnterPhoneNumberFooterNote,
      @NonNull MaterialButton buttonPhoneNumberSubmit, @NonNull ImageView loginPmdLogo,
      @NonNull EditText phoneNumberTextbox) {
    this.rootView = rootView;
    this.activitySyncEnterPhoneNumberFooterNote = activitySyncEnterPhoneNumberFooterNote;
    this.buttonPhoneNumberSubmit = buttonPhoneNumberSubmit;
    this.loginPmdLogo = loginPmdLogo;
    this.phoneNumberTextbox = phoneNumberTextbox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncEnterPhoneNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncEnterPhoneNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Example: inflate(inflater) passes a null parent and false, so the view is built detached and
    // addView is never reached.
    View root = inflater.inflate(R.layout.initial_sync_enter_phone_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncEnterPhoneNumberBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.activity_syncEnterPhoneNumber_footerNote;
      // findChildViewById returns whatever view carries this id. If that view is not a
      // FooterNoteView or a subclass of it, the assignment to this local fails with a
      // ClassCastException.
      FooterNoteView activitySyncEnterPhoneNumberFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncEnterPhoneNumberFooterNote == null) {
        break missingId;
      }

      id = R.id.buttonPhoneNumberSubmit;
      MaterialButton buttonPhoneNumberSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonPhoneNumberSubmit == null) {
        break missingId;
      }

      id = R.id.loginPmdLogo;
      ImageView loginPmdLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginPmdLogo == null) {
        break missingId;
      }

      id = R.id.phoneNumberTextbox;
      EditText phoneNumberTextbox = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberTextbox == null) {
        break missingId;
      }

      return new InitialSyncEnterPhoneNumberBinding((ScrollView) rootView,
          activitySyncEnterPhoneNumberFooterNote, buttonPhoneNumberSubmit, loginPmdLogo,
          phoneNumberTextbox);
    }
    // The id here is whichever lookup failed, because each step assigns id before it searches.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
