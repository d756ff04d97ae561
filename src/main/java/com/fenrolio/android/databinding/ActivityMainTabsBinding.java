/*
 * Holds references to the tab row layout's views. inflate inflates R.layout.activity_main_tabs and
 * passes the root to bind, and ActivityMainBinding also calls bind on its included tabs view. bind
 * checks three children by id, then uses the root, which must be a LinearLayout, as both getRoot()
 * and activityMainTabToggle.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.PMDLegacyButton;

public final class ActivityMainTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout activityMainTabContainer;

  @NonNull
  public final PMDLegacyButton activityMainTabLeft;

  @NonNull
  public final PMDLegacyButton activityMainTabRight;

  /**
   * Same object as rootView. bind assigns the root here because findChildViewById never returns
   * the root itself.
   */
  @NonNull
  public final LinearLayout activityMainTabToggle;

  private ActivityMainTabsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout activityMainTabContainer,
      @NonNull PMDLegacyButton activityMainTabLeft, @NonNull PMDLegacyButton activityMainTabRight,
      @NonNull LinearLayout activityMainTabToggle) {
    this.rootView = rootView;
    this.activityMainTabContainer = activityMainTabContainer;
    this.activityMainTabLeft = activityMainTabLeft;
    this.activityMainTabRight = activityMainTabRight;
    this.activityMainTabToggle = activityMainTabToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching is done by addView, so bind sees the same
    // root either way, and true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainTabsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // On a failed lookup the break leaves id set to that view's id, which the exception below
    // turns into a name.
    missingId: {
      id = R.id.activity_main_tabContainer;
      LinearLayout activityMainTabContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTabContainer == null) {
        break missingId;
      }

      id = R.id.activity_main_tabLeft;
      PMDLegacyButton activityMainTabLeft = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTabLeft == null) {
        break missingId;
      }

      id = R.id.activity_main_tabRight;
      PMDLegacyButton activityMainTabRight = ViewBindings.findChildViewById(rootView, id);
      if (activityMainTabRight == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after the three child
      // checks have passed.
      LinearLayout activityMainTabToggle = (LinearLayout) rootView;

      return new ActivityMainTabsBinding((LinearLayout) rootView, activityMainTabContainer,
          activityMainTabLeft, activityMainTabRight, activityMainTabToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
