/*
 * Binds the six child views of the wifi_help layout, which sits under a RelativeLayout root and
 * includes a ListView, to typed fields. The inflate methods build the view tree and hand it to
 * bind. bind finds the children in a fixed order and throws on the first one that is missing, so
 * any instance it returns has every field set.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class WifiHelpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView headerWifiHelp;

  @NonNull
  public final ListView list;

  @NonNull
  public final RelativeLayout topControlBar;

  @NonNull
  public final TextView wifiHelpDone;

  @NonNull
  public final LinearLayout wifiHelpSubHeader;

  @NonNull
  public final TextView wifiHelpSubHeaderLabel;

  private WifiHelpBinding(@NonNull RelativeLayout rootView, @NonNull TextView headerWifiHelp,
      @NonNull ListView list, @NonNull RelativeLayout topControlBar, @NonNull TextView wifiHelpDone,
      @NonNull LinearLayout wifiHelpSubHeader, @NonNull TextView wifiHelpSubHeaderLabel) {
    this.rootView = rootView;
    this.headerWifiHelp = headerWifiHelp;
    this.list = list;
    this.topControlBar = topControlBar;
    this.wifiHelpDone = wifiHelpDone;
    this.wifiHelpSubHeader = wifiHelpSubHeader;
    this.wifiHelpSubHeaderLabel = wifiHelpSubHeaderLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WifiHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WifiHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false so that parent only supplies layout params; attaching, if asked for, happens on
    // the next lines.
    View root = inflater.inflate(R.layout.wifi_help, parent, false);
    // When this is true, parent must not be null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WifiHelpBinding bind(@NonNull View rootView) {
    // Keeps the id of the current lookup so the error below can name the view that failed.
    int id;
    missingId: {
      id = R.id.header_wifi_help;
      TextView headerWifiHelp = ViewBindings.findChildViewById(rootView, id);
      if (headerWifiHelp == null) {
        break missingId;
      }

      // Uses the platform id android.R.id.list, not the app's R class, so the layout's ListView
      // must carry that framework id or this lookup fails.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      RelativeLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      id = R.id.wifi_help_done;
      TextView wifiHelpDone = ViewBindings.findChildViewById(rootView, id);
      if (wifiHelpDone == null) {
        break missingId;
      }

      id = R.id.wifi_help_sub_header;
      LinearLayout wifiHelpSubHeader = ViewBindings.findChildViewById(rootView, id);
      if (wifiHelpSubHeader == null) {
        break missingId;
      }

      id = R.id.wifi_help_sub_header_label;
      TextView wifiHelpSubHeaderLabel = ViewBindings.findChildViewById(rootView, id);
      if (wifiHelpSubHeaderLabel == null) {
        break missingId;
      }

      // Requires the root to be a RelativeLayout; any other root type throws ClassCastException
      // here.
      return new WifiHelpBinding((RelativeLayout) rootView, headerWifiHelp, list, topControlBar,
          wifiHelpDone, wifiHelpSubHeader, wifiHelpSubHeaderLabel);
    }
    // Reached only through a break; the resource name of the id that failed goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
