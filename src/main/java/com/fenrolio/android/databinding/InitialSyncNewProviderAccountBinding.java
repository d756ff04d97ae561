/*
 * Binds the initial_sync_new_provider_account layout, a ScrollView root, to a FooterNoteView, a
 * create-account MaterialButton and five TextInputEditText fields for first name, last name, org,
 * referral code and zip. Both inflate overloads build the tree and call bind. bind resolves the
 * seven children by id in field order and constructs the holder only after all are found. The
 * first absent child ends the lookups and is reported by resource name in a NullPointerException,
 * so no instance ever holds a null field.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenrolio.android.R;
import com.fenrolio.android.login.FooterNoteView;

public final class InitialSyncNewProviderAccountBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Uses its own id, activity_syncNewProviderAccount_footerNote, rather than the footer-note id
   * used by the phone-number and login bindings.
   */
  @NonNull
  public final FooterNoteView activitySyncNewProviderAccountFooterNote;

  @NonNull
  public final MaterialButton createAccount;

  @NonNull
  public final TextInputEditText newAccountFirstName;

  @NonNull
  public final TextInputEditText newAccountLastName;

  @NonNull
  public final TextInputEditText newAccountOrg;

  @NonNull
  public final TextInputEditText newAccountReferralCode;

  @NonNull
  public final TextInputEditText newAccountZip;

  /**
   * Private, with the seven view arguments in the same order as the lookups in bind.
   */
  private InitialSyncNewProviderAccountBinding(@NonNull ScrollView rootView,
      @NonNull FooterNoteView activitySyncNewProviderAccountFooterNote,
      @NonNull MaterialButton createAccount, @NonNull TextInputEditText newAccountFirstName,
      @NonNull TextInputEditText newAccountLastName, @NonNull TextInputEditText newAccountOrg,
      @NonNull TextInputEditText newAccountReferralCode, @NonNull TextInputEditText newAccountZip) {
    this.rootView = rootView;
    this.activitySyncNewProviderAccountFooterNote = activitySyncNewProviderAccountFooterNote;
    this.createAccount = createAccount;
    this.newAccountFirstName = newAccountFirstName;
    this.newAccountLastName = newAccountLastName;
    this.newAccountOrg = newAccountOrg;
    this.newAccountReferralCode = newAccountReferralCode;
    this.newAccountZip = newAccountZip;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncNewProviderAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from a container and is not attached;
    // callers add it themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncNewProviderAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.initial_sync_new_provider_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncNewProviderAccountBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Example: if new_account_org is missing, the footer note, button, first-name and last-name
    // lookups succeed and id is set to R.id.new_account_org. The break then skips the referral and
    // zip lookups, and that id is the one reported.
    missingId: {
      id = R.id.activity_syncNewProviderAccount_footerNote;
      FooterNoteView activitySyncNewProviderAccountFooterNote = ViewBindings.findChildViewById(rootView, id);
      if (activitySyncNewProviderAccountFooterNote == null) {
        break missingId;
      }

      id = R.id.create_account;
      MaterialButton createAccount = ViewBindings.findChildViewById(rootView, id);
      if (createAccount == null) {
        break missingId;
      }

      id = R.id.new_account_first_name;
      TextInputEditText newAccountFirstName = ViewBindings.findChildViewById(rootView, id);
      if (newAccountFirstName == null) {
        break missingId;
      }

      id = R.id.new_account_last_name;
      TextInputEditText newAccountLastName = ViewBindings.findChildViewById(rootView, id);
      if (newAccountLastName == null) {
        break missingId;
      }

      id = R.id.new_account_org;
      TextInputEditText newAccountOrg = ViewBindings.findChildViewById(rootView, id);
      if (newAccountOrg == null) {
        break missingId;
      }

      id = R.id.new_account_referral_code;
      TextInputEditText newAccountReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (newAccountReferralCode == null) {
        break missingId;
      }

      id = R.id.new_account_zip;
      TextInputEditText newAccountZip = ViewBindings.findChildViewById(rootView, id);
      if (newAccountZip == null) {
        break missingId;
      }

      // All five text inputs share one class, so swapping two of them in this call would still
      // compile. The argument order must match the constructor's parameter order.
      return new InitialSyncNewProviderAccountBinding((ScrollView) rootView,
          activitySyncNewProviderAccountFooterNote, createAccount, newAccountFirstName,
          newAccountLastName, newAccountOrg, newAccountReferralCode, newAccountZip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
