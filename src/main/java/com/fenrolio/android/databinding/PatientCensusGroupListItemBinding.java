/*
 * Binds one patient_census_group_list_item row, whose root is a LinearLayout, exposing its
 * rounding button, switch, switch label and two status text views as typed fields. inflate builds
 * the row from the layout and hands it to bind. bind can also be called on a row view that already
 * exists. bind looks up all six children by id in a fixed order and either returns a complete
 * binding or throws, naming the first id it could not find.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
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
public final class PatientCensusGroupListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button patientCensusButtonRounding;

  @NonNull
  public final TextView patientCensusGroupsHiddenField;

  @NonNull
  public final TextView patientCensusGroupsInaccessible;

  /**
   * An AppCompat switch, so the layout must declare this id on a SwitchCompat or a subclass of it
   * for the typed assignment to hold.
   */
  @NonNull
  public final SwitchCompat patientCensusSwitch;

  @NonNull
  public final TextView patientCensusSwitchText;

  @NonNull
  public final LinearLayout patientScreenCensusRoundingRow;

  /**
   * Private, so every instance comes from bind with all six children already resolved.
   */
  private PatientCensusGroupListItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button patientCensusButtonRounding,
      @NonNull TextView patientCensusGroupsHiddenField,
      @NonNull TextView patientCensusGroupsInaccessible, @NonNull SwitchCompat patientCensusSwitch,
      @NonNull TextView patientCensusSwitchText,
      @NonNull LinearLayout patientScreenCensusRoundingRow) {
    this.rootView = rootView;
    this.patientCensusButtonRounding = patientCensusButtonRounding;
    this.patientCensusGroupsHiddenField = patientCensusGroupsHiddenField;
    this.patientCensusGroupsInaccessible = patientCensusGroupsInaccessible;
    this.patientCensusSwitch = patientCensusSwitch;
    this.patientCensusSwitchText = patientCensusSwitchText;
    this.patientScreenCensusRoundingRow = patientScreenCensusRoundingRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientCensusGroupListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false yields a detached row without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientCensusGroupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attaching, so layout params are taken from parent while addView
    // does the attaching. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.patient_census_group_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatientCensusGroupListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The lookups run in field order. Because id is updated before each search, the first null
    // breaks out with that exact id in hand.
    missingId: {
      id = R.id.patient_census_button_rounding;
      Button patientCensusButtonRounding = ViewBindings.findChildViewById(rootView, id);
      if (patientCensusButtonRounding == null) {
        break missingId;
      }

      id = R.id.patient_census_groups_hidden_field;
      TextView patientCensusGroupsHiddenField = ViewBindings.findChildViewById(rootView, id);
      if (patientCensusGroupsHiddenField == null) {
        break missingId;
      }

      id = R.id.patient_census_groups_inaccessible;
      TextView patientCensusGroupsInaccessible = ViewBindings.findChildViewById(rootView, id);
      if (patientCensusGroupsInaccessible == null) {
        break missingId;
      }

      id = R.id.patient_census_switch;
      // The found view is assigned to a SwitchCompat; a view of another class under this id would
      // fail the assignment.
      SwitchCompat patientCensusSwitch = ViewBindings.findChildViewById(rootView, id);
      if (patientCensusSwitch == null) {
        break missingId;
      }

      id = R.id.patient_census_switch_text;
      TextView patientCensusSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (patientCensusSwitchText == null) {
        break missingId;
      }

      id = R.id.patient_screen_census_rounding_row;
      LinearLayout patientScreenCensusRoundingRow = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenCensusRoundingRow == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout; any other root type throws
      // ClassCastException after the lookups pass.
      return new PatientCensusGroupListItemBinding((LinearLayout) rootView,
          patientCensusButtonRounding, patientCensusGroupsHiddenField,
          patientCensusGroupsInaccessible, patientCensusSwitch, patientCensusSwitchText,
          patientScreenCensusRoundingRow);
    }
    // Resolves the failing id to its package:type/entry name, for example
    // com.fenrolio.android:id/patient_census_switch, so the message identifies the view rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
