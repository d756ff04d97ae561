/*
 * Binds the two children of the wifi_help_list_item layout, an ImageView and a TextView under a
 * RelativeLayout root, to typed fields. It works the same way as the other bindings: inflate
 * creates the tree and hands it to bind. bind returns an instance only when both ids are found and
 * otherwise throws, naming the missing view.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class WifiHelpListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView wifiHelpItemChevron;

  @NonNull
  public final TextView wifiHelpItemTitle;

  private WifiHelpListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView wifiHelpItemChevron, @NonNull TextView wifiHelpItemTitle) {
    this.rootView = rootView;
    this.wifiHelpItemChevron = wifiHelpItemChevron;
    this.wifiHelpItemTitle = wifiHelpItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WifiHelpListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WifiHelpListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; parent only provides layout params, and the add
    // happens below when attachToParent is true.
    View root = inflater.inflate(R.layout.wifi_help_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WifiHelpListItemBinding bind(@NonNull View rootView) {
    // If the chevron is missing, the block breaks with id still set to
    // R.id.wifi_help_item_chevron, so the title is never looked up and the message names the
    // chevron.
    int id;
    missingId: {
      id = R.id.wifi_help_item_chevron;
      ImageView wifiHelpItemChevron = ViewBindings.findChildViewById(rootView, id);
      if (wifiHelpItemChevron == null) {
        break missingId;
      }

      id = R.id.wifi_help_item_title;
      TextView wifiHelpItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (wifiHelpItemTitle == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new WifiHelpListItemBinding((RelativeLayout) rootView, wifiHelpItemChevron,
          wifiHelpItemTitle);
    }
    // Converts the failed id into its package-qualified resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
