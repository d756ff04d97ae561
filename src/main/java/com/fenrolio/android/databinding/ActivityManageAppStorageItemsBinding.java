/*
 * Gives typed access to the views of the manage-storage-items screen. inflate builds the tree from
 * R.layout.activity_manage_app_storage_items and hands its root to bind. bind finds five views by
 * id and passes them to the private constructor, so an instance exists only when every view was
 * found. A missing view makes bind throw a NullPointerException naming the first absent id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.SimpleToolbar;

public final class ActivityManageAppStorageItemsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final SimpleToolbar activityManageappstorageitemsToolbar;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final RecyclerView patientAttachmentsListviewRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button purgeSelectedButton;

  private ActivityManageAppStorageItemsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull SimpleToolbar activityManageappstorageitemsToolbar,
      @NonNull LinearLayout mainContent, @NonNull RecyclerView patientAttachmentsListviewRecyclerView,
      @NonNull ProgressBar progressBar, @NonNull Button purgeSelectedButton) {
    this.rootView = rootView;
    this.activityManageappstorageitemsToolbar = activityManageappstorageitemsToolbar;
    this.mainContent = mainContent;
    this.patientAttachmentsListviewRecyclerView = patientAttachmentsListviewRecyclerView;
    this.progressBar = progressBar;
    this.purgeSelectedButton = purgeSelectedButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageAppStorageItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageAppStorageItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the new root rather than the parent. A given
    // parent only supplies the root's layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_manage_app_storage_items, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageAppStorageItemsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // Lookups run in a fixed order, and the first null breaks out past the return. For example, if
    // the toolbar is found but main_content is not, id still holds R.id.main_content and only that
    // name reaches the message.
    missingId: {
      id = R.id.activity_manageappstorageitems_toolbar;
      SimpleToolbar activityManageappstorageitemsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activityManageappstorageitemsToolbar == null) {
        break missingId;
      }

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.patient_attachments_listview_recycler_view;
      RecyclerView patientAttachmentsListviewRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (patientAttachmentsListviewRecyclerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purgeSelectedButton;
      Button purgeSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (purgeSelectedButton == null) {
        break missingId;
      }

      // The root must itself be a CoordinatorLayout; otherwise this cast throws ClassCastException
      // even though all five views were found.
      return new ActivityManageAppStorageItemsBinding((CoordinatorLayout) rootView,
          activityManageappstorageitemsToolbar, mainContent, patientAttachmentsListviewRecyclerView,
          progressBar, purgeSelectedButton);
    }
    // Only a break reaches here, so id is the failed lookup; getResourceName gives its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
