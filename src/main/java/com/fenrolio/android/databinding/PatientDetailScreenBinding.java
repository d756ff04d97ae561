package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

/**
 * Every binding class implements {@link ViewBinding}, which has one method to get its root {@link
 * android.view.View}. There are also static methods for inflating the views:
 *
 * <ul>
 *   <li>{@link #inflate(LayoutInflater, ViewGroup, boolean)}: includes dealing with attaching to
 *       the view hierarchy.
 *   <li>{@link #inflate(LayoutInflater)}: only inflates the View, and leaves attaching it to the
 *       view hierarchy to the client.
 *   <li>{@link #bind(View)}: only binds views in an existing inflated layout, and assumes that the
 *       given {@link View} is the root.
 * </ul>
 */
public final class PatientDetailScreenBinding implements ViewBinding {
  /**
   * Every field is filled by bind or bind throws, so none is ever null after construction.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView patientDetailsDob;

  @NonNull
  public final Button patientDetailsDone;

  @NonNull
  public final LinearLayout patientDetailsDoneContainer;

  @NonNull
  public final TextView patientDetailsName;

  @NonNull
  public final TextView patientDetailsSex;

  @NonNull
  public final LinearLayout topControlBar;

  private PatientDetailScreenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView patientDetailsDob, @NonNull Button patientDetailsDone,
      @NonNull LinearLayout patientDetailsDoneContainer, @NonNull TextView patientDetailsName,
      @NonNull TextView patientDetailsSex, @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.patientDetailsDob = patientDetailsDob;
    this.patientDetailsDone = patientDetailsDone;
    this.patientDetailsDoneContainer = patientDetailsDoneContainer;
    this.patientDetailsName = patientDetailsName;
    this.patientDetailsSex = patientDetailsSex;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientDetailScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientDetailScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it. Attaching happens only through
    // addView below.
    View root = inflater.inflate(R.layout.patient_detail_screen, parent, false);
    // If attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatientDetailScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Checks stop at the first missing view. id keeps that id for the error message after the
    // block.
    missingId: {
      id = R.id.patient_details_dob;
      TextView patientDetailsDob = ViewBindings.findChildViewById(rootView, id);
      if (patientDetailsDob == null) {
        break missingId;
      }

      id = R.id.patient_details_done;
      Button patientDetailsDone = ViewBindings.findChildViewById(rootView, id);
      if (patientDetailsDone == null) {
        break missingId;
      }

      id = R.id.patient_details_done_container;
      LinearLayout patientDetailsDoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (patientDetailsDoneContainer == null) {
        break missingId;
      }

      id = R.id.patient_details_name;
      TextView patientDetailsName = ViewBindings.findChildViewById(rootView, id);
      if (patientDetailsName == null) {
        break missingId;
      }

      id = R.id.patient_details_sex;
      TextView patientDetailsSex = ViewBindings.findChildViewById(rootView, id);
      if (patientDetailsSex == null) {
        break missingId;
      }

      // Here top_control_bar must be a LinearLayout. A RelativeLayout under this id in this layout
      // would throw ClassCastException on assignment.
      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new PatientDetailScreenBinding((LinearLayout) rootView, patientDetailsDob,
          patientDetailsDone, patientDetailsDoneContainer, patientDetailsName, patientDetailsSex,
          topControlBar);
    }
    // Reached only after a break. The id is turned into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
