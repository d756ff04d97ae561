/*
 * Holds typed references to the views of the account_list_item layout, so callers look each view
 * up once rather than on every use. Both inflate methods build the layout and pass its root to
 * bind, which finds each required child by id and builds the binding only when all are present.
 * The container field is the root view itself rather than a looked-up child, so the layout's root
 * must be a RelativeLayout.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class AccountListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View accountDivider;

  @NonNull
  public final RelativeLayout accountListItemContainer;

  @NonNull
  public final TextView accountProfileCompany;

  @NonNull
  public final TextView accountProfileName;

  @NonNull
  public final TextView accountProfileRole;

  @NonNull
  public final LinearLayout accountsForPhoneNumberItem;

  private AccountListItemBinding(@NonNull RelativeLayout rootView, @NonNull View accountDivider,
      @NonNull RelativeLayout accountListItemContainer, @NonNull TextView accountProfileCompany,
      @NonNull TextView accountProfileName, @NonNull TextView accountProfileRole,
      @NonNull LinearLayout accountsForPhoneNumberItem) {
    this.rootView = rootView;
    this.accountDivider = accountDivider;
    this.accountListItemContainer = accountListItemContainer;
    this.accountProfileCompany = accountProfileCompany;
    this.accountProfileName = accountProfileName;
    this.accountProfileRole = accountProfileRole;
    this.accountsForPhoneNumberItem = accountsForPhoneNumberItem;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the parent only supplies layout parameters; attaching
    // happens through addView below, which means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.account_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a failed lookup throws while the root already sits inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static AccountListItemBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.account_divider;
      View accountDivider = ViewBindings.findChildViewById(rootView, id);
      if (accountDivider == null) {
        break missingId;
      }

      // The container is the root itself, not a looked-up child, and this cast runs before the
      // remaining lookups: a root that is not a RelativeLayout throws ClassCastException even if
      // children are also missing.
      RelativeLayout accountListItemContainer = (RelativeLayout) rootView;

      id = R.id.account_profile_company;
      TextView accountProfileCompany = ViewBindings.findChildViewById(rootView, id);
      if (accountProfileCompany == null) {
        break missingId;
      }

      id = R.id.account_profile_name;
      TextView accountProfileName = ViewBindings.findChildViewById(rootView, id);
      if (accountProfileName == null) {
        break missingId;
      }

      id = R.id.account_profile_role;
      TextView accountProfileRole = ViewBindings.findChildViewById(rootView, id);
      if (accountProfileRole == null) {
        break missingId;
      }

      id = R.id.accounts_for_phone_number_item;
      LinearLayout accountsForPhoneNumberItem = ViewBindings.findChildViewById(rootView, id);
      if (accountsForPhoneNumberItem == null) {
        break missingId;
      }

      return new AccountListItemBinding((RelativeLayout) rootView, accountDivider,
          accountListItemContainer, accountProfileCompany, accountProfileName, accountProfileRole,
          accountsForPhoneNumberItem);
    }
    // getResourceName gives a name of the form package:id/entry, so if the divider, company and
    // name are found but the role text is not, the message ends in id/account_profile_role.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
