/*
 * Gives typed access to the six views of the patient attachments list screen: a RecyclerView, a
 * ProgressBar, an ExtendedFloatingActionButton and three LinearLayouts. inflate builds the tree
 * and hands its root to bind, which finds each view by id in a fixed order and passes them all to
 * the private constructor. Every public field is therefore non-null once an instance exists. A
 * missing view stops the search with a NullPointerException naming it.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrolio.android.R;

public final class ActivityPatientAttachmentsListviewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton fab;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final RecyclerView patientAttachmentsListviewRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout topControlBar;

  @NonNull
  public final LinearLayout topControlBarOutsideContainer;

  private ActivityPatientAttachmentsListviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ExtendedFloatingActionButton fab, @NonNull LinearLayout mainContent,
      @NonNull RecyclerView patientAttachmentsListviewRecyclerView,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout topControlBar,
      @NonNull LinearLayout topControlBarOutsideContainer) {
    // Only bind calls this private constructor, and it passes only views it has already
    // null-checked.
    this.rootView = rootView;
    this.fab = fab;
    this.mainContent = mainContent;
    this.patientAttachmentsListviewRecyclerView = patientAttachmentsListviewRecyclerView;
    this.progressBar = progressBar;
    this.topControlBar = topControlBar;
    this.topControlBarOutsideContainer = topControlBarOutsideContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPatientAttachmentsListviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPatientAttachmentsListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the new root itself. A non-null parent lends only
    // its layout params, and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_patient_attachments_listview, parent, false);
    // attachToParent true with a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPatientAttachmentsListviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      // The first failed lookup wins. If fab and main_content exist but the RecyclerView does not,
      // id is left at R.id.patient_attachments_listview_recycler_view and the later views are
      // never searched.
      id = R.id.fab;
      ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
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

      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      id = R.id.top_control_bar_outside_container;
      LinearLayout topControlBarOutsideContainer = ViewBindings.findChildViewById(rootView, id);
      if (topControlBarOutsideContainer == null) {
        break missingId;
      }

      // The cast needs a CoordinatorLayout root; any other root type throws ClassCastException
      // here, after all six lookups succeed.
      return new ActivityPatientAttachmentsListviewBinding((CoordinatorLayout) rootView, fab,
          mainContent, patientAttachmentsListviewRecyclerView, progressBar, topControlBar,
          topControlBarOutsideContainer);
    }
    // Only a break reaches here, so id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
