/*
 * Binds the initial_sync_connect_with_your_provider layout, rooted at a ScrollView, to a
 * learn-more TextView and a MaterialButton. The two inflate overloads create the tree and pass it
 * to bind. bind looks up both children and returns a holder only if each is found; otherwise it
 * throws and names the missing id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

public final class InitialSyncConnectWithYourProviderBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView activityInitialSyncConnectWithProviderLearnMore;

  @NonNull
  public final MaterialButton connectWithYourProvider;

  private InitialSyncConnectWithYourProviderBinding(@NonNull ScrollView rootView,
      @NonNull TextView activityInitialSyncConnectWithProviderLearnMore,
      @NonNull MaterialButton connectWithYourProvider) {
    this.rootView = rootView;
    this.activityInitialSyncConnectWithProviderLearnMore = activityInitialSyncConnectWithProviderLearnMore;
    this.connectWithYourProvider = connectWithYourProvider;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InitialSyncConnectWithYourProviderBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InitialSyncConnectWithYourProviderBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached so that the root still takes its layout params from
    // parent. Attaching, when asked for, is done by addView, so the same bind path serves both
    // cases.
    View root = inflater.inflate(R.layout.initial_sync_connect_with_your_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InitialSyncConnectWithYourProviderBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in this order, so if both views are absent the learn-more id is the one
    // reported.
    missingId: {
      id = R.id.activity_initialSyncConnectWithProvider_learnMore;
      TextView activityInitialSyncConnectWithProviderLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (activityInitialSyncConnectWithProviderLearnMore == null) {
        break missingId;
      }

      id = R.id.connect_with_your_provider;
      MaterialButton connectWithYourProvider = ViewBindings.findChildViewById(rootView, id);
      if (connectWithYourProvider == null) {
        break missingId;
      }

      // Casting to ScrollView ties bind to layouts whose root is a ScrollView; a root of any other
      // class raises a ClassCastException here.
      return new InitialSyncConnectWithYourProviderBinding((ScrollView) rootView,
          activityInitialSyncConnectWithProviderLearnMore, connectWithYourProvider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
