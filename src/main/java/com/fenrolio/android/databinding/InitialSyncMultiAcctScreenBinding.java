/*
 * Binds the initial_sync_multi_acct_screen layout, whose ScrollView root contains another
 * ScrollView, to that inner scroller, a LinearLayout list, a back ImageView and a prompt TextView.
 * bind looks up the four children in turn and returns a holder only when every one exists.
 * Otherwise it throws and names the first missing id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class InitialSyncMultiAcctScreenBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * A ScrollView separate from rootView: getRoot returns the outer one, and this field holds the
   * nested one.
   */
  @NonNull
  public final ScrollView accountsForPhoneNumber;

  /**
   * Looked up from rootView, not from accountsForPhoneNumber, so the search covers the whole tree
   * wherever the list sits.
   */
  @NonNull
  public final LinearLayout accountsForPhoneNumberList;

  @NonNull
  public final ImageView multiAccountBackButton;

  @NonNull
  public final TextView multiAcctFoundPrompt;

  private InitialSyncMultiAcctScreenBinding(@NonNull ScrollView rootView,
      @NonNull ScrollView accountsForPhoneNumber,
      @NonNull LinearLayout accountsForPhoneNumberList, @NonNull ImageView multiAccountBackButton,
      @NonNull TextView multiAcctFoundPrompt) {
    this.rootView = rootView;
    this.accountsForPhoneNumber = accountsForPhoneNumber;
    this.accountsForPhoneNumberList = accountsForPhoneNumberList;
    this.multiAccountBackButton = multiAccountBackButton;
    this.multiAcctFoundPrompt = multiAcctFoundPrompt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncMultiAcctScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncMultiAcctScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps the parent's layout params. The add is left
    // to addView, which runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.initial_sync_multi_acct_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncMultiAcctScreenBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // The order of lookups decides which id is reported when several are missing: the inner
    // scroller first, then the list, the back button and the prompt.
    missingId: {
      id = R.id.accounts_for_phone_number;
      ScrollView accountsForPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (accountsForPhoneNumber == null) {
        break missingId;
      }

      id = R.id.accounts_for_phone_number_list;
      LinearLayout accountsForPhoneNumberList = ViewBindings.findChildViewById(rootView, id);
      if (accountsForPhoneNumberList == null) {
        break missingId;
      }

      id = R.id.multi_account_back_button;
      ImageView multiAccountBackButton = ViewBindings.findChildViewById(rootView, id);
      if (multiAccountBackButton == null) {
        break missingId;
      }

      id = R.id.multi_acct_found_prompt;
      TextView multiAcctFoundPrompt = ViewBindings.findChildViewById(rootView, id);
      if (multiAcctFoundPrompt == null) {
        break missingId;
      }

      // The outer cast requires the root to be a ScrollView; the inner scroller was already typed
      // by its lookup.
      return new InitialSyncMultiAcctScreenBinding((ScrollView) rootView, accountsForPhoneNumber,
          accountsForPhoneNumberList, multiAccountBackButton, multiAcctFoundPrompt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
