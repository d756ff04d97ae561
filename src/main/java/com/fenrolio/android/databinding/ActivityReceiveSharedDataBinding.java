/*
 * Gives typed access to the receive-shared-data screen layout, whose root is a LinearLayout.
 * inflate builds the tree and hands its root to bind, which finds five views by id. The tabs view
 * is not stored as a view; it is wrapped in an ActivityMainTabsBinding through that class's own
 * bind, so callers reach it through the nested object. A missing view makes bind throw a
 * NullPointerException naming the first absent id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrolio.android.R;

public final class ActivityReceiveSharedDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout activityReceiveSharedDataContent;

  @NonNull
  public final ExtendedFloatingActionButton activityReceiveSharedDataFab;

  @NonNull
  public final FrameLayout activityReceiveSharedDataFabContainer;

  /**
   * Holds the binding built from the view with id activity_receiveSharedData_tabs rather than that
   * view itself.
   */
  @NonNull
  public final ActivityMainTabsBinding activityReceiveSharedDataTabs;

  @NonNull
  public final TextView activityReceiveSharedDataTitle;

  private ActivityReceiveSharedDataBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout activityReceiveSharedDataContent,
      @NonNull ExtendedFloatingActionButton activityReceiveSharedDataFab,
      @NonNull FrameLayout activityReceiveSharedDataFabContainer,
      @NonNull ActivityMainTabsBinding activityReceiveSharedDataTabs,
      @NonNull TextView activityReceiveSharedDataTitle) {
    this.rootView = rootView;
    this.activityReceiveSharedDataContent = activityReceiveSharedDataContent;
    this.activityReceiveSharedDataFab = activityReceiveSharedDataFab;
    this.activityReceiveSharedDataFabContainer = activityReceiveSharedDataFabContainer;
    this.activityReceiveSharedDataTabs = activityReceiveSharedDataTabs;
    this.activityReceiveSharedDataTitle = activityReceiveSharedDataTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReceiveSharedDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReceiveSharedDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the new root. A given parent only shapes
    // its layout params, and the addView below attaches it when asked, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_receive_shared_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReceiveSharedDataBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      // With the content frame present but the FAB missing, id holds
      // R.id.activity_receiveSharedData_fab when the break fires, and the message names that id.
      id = R.id.activity_receiveSharedData_content;
      FrameLayout activityReceiveSharedDataContent = ViewBindings.findChildViewById(rootView, id);
      if (activityReceiveSharedDataContent == null) {
        break missingId;
      }

      id = R.id.activity_receiveSharedData_fab;
      ExtendedFloatingActionButton activityReceiveSharedDataFab = ViewBindings.findChildViewById(rootView, id);
      if (activityReceiveSharedDataFab == null) {
        break missingId;
      }

      id = R.id.activity_receiveSharedData_fabContainer;
      FrameLayout activityReceiveSharedDataFabContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityReceiveSharedDataFabContainer == null) {
        break missingId;
      }

      id = R.id.activity_receiveSharedData_tabs;
      // Looked up as a plain View because it is only handed to the nested bind. A null here breaks
      // out like the other lookups, before that bind is tried.
      View activityReceiveSharedDataTabs = ViewBindings.findChildViewById(rootView, id);
      if (activityReceiveSharedDataTabs == null) {
        break missingId;
      }
      // This nested bind runs before the title is looked up, so anything it throws surfaces ahead
      // of the title check.
      ActivityMainTabsBinding binding_activityReceiveSharedDataTabs = ActivityMainTabsBinding.bind(activityReceiveSharedDataTabs);

      id = R.id.activity_receiveSharedData_title;
      TextView activityReceiveSharedDataTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityReceiveSharedDataTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, matching the type getRoot returns.
      return new ActivityReceiveSharedDataBinding((LinearLayout) rootView,
          activityReceiveSharedDataContent, activityReceiveSharedDataFab,
          activityReceiveSharedDataFabContainer, binding_activityReceiveSharedDataTabs,
          activityReceiveSharedDataTitle);
    }
    // Only a break reaches here, so id is the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
