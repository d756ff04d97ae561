/*
 * Binds the patient_census_groups screen, whose root is a RelativeLayout, exposing its top and
 * bottom control bars, its title and status text, its done button and container, and a ListView.
 * The two inflate overloads inflate the layout and pass its root to bind. bind resolves all seven
 * children by id in a fixed order and returns a binding only when every one is present. The first
 * missing id is turned into its resource name and thrown, so the screen is never handed out
 * half-bound.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
public final class PatientCensusGroupsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final Button censusGroupsPatientListButtonDone;

  @NonNull
  public final LinearLayout censusGroupsPatientListButtonDoneContainer;

  @NonNull
  public final TextView censusGroupsPatientNonaccessible;

  @NonNull
  public final TextView censusGroupsPatientTitle;

  @NonNull
  public final ListView list;

  @NonNull
  public final RelativeLayout topControlBar;

  /**
   * Private, so instances exist only after bind has found every child under one root.
   */
  private PatientCensusGroupsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlBar,
      @NonNull Button censusGroupsPatientListButtonDone,
      @NonNull LinearLayout censusGroupsPatientListButtonDoneContainer,
      @NonNull TextView censusGroupsPatientNonaccessible,
      @NonNull TextView censusGroupsPatientTitle, @NonNull ListView list,
      @NonNull RelativeLayout topControlBar) {
    this.rootView = rootView;
    this.bottomControlBar = bottomControlBar;
    this.censusGroupsPatientListButtonDone = censusGroupsPatientListButtonDone;
    this.censusGroupsPatientListButtonDoneContainer = censusGroupsPatientListButtonDoneContainer;
    this.censusGroupsPatientNonaccessible = censusGroupsPatientNonaccessible;
    this.censusGroupsPatientTitle = censusGroupsPatientTitle;
    this.list = list;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientCensusGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientCensusGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching is done separately by addView.
    // attachToParent set to true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.patient_census_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatientCensusGroupsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Every lookup first records its id, so whichever check breaks leaves id naming the view that
    // was not found.
    missingId: {
      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.census_groups_patient_list_button_done;
      Button censusGroupsPatientListButtonDone = ViewBindings.findChildViewById(rootView, id);
      if (censusGroupsPatientListButtonDone == null) {
        break missingId;
      }

      id = R.id.census_groups_patient_list_button_done_container;
      LinearLayout censusGroupsPatientListButtonDoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (censusGroupsPatientListButtonDoneContainer == null) {
        break missingId;
      }

      id = R.id.census_groups_patient_nonaccessible;
      TextView censusGroupsPatientNonaccessible = ViewBindings.findChildViewById(rootView, id);
      if (censusGroupsPatientNonaccessible == null) {
        break missingId;
      }

      id = R.id.census_groups_patient_title;
      TextView censusGroupsPatientTitle = ViewBindings.findChildViewById(rootView, id);
      if (censusGroupsPatientTitle == null) {
        break missingId;
      }

      // The only lookup that uses the framework resource class. If the layout gives the list an
      // app-defined id of the same name, this search returns null and bind throws.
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

      // Requires a RelativeLayout root; a differently typed root throws ClassCastException at this
      // cast once all lookups succeed.
      return new PatientCensusGroupsBinding((RelativeLayout) rootView, bottomControlBar,
          censusGroupsPatientListButtonDone, censusGroupsPatientListButtonDoneContainer,
          censusGroupsPatientNonaccessible, censusGroupsPatientTitle, list, topControlBar);
    }
    // For the list lookup, the name resolves under the android package, for example
    // android:id/list, so the message shows which resource class was expected.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
