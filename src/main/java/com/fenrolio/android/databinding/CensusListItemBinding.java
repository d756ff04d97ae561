/*
 * Holds direct references to the views of the census list item layout so callers can read and set
 * them without repeated id lookups. Callers get an instance from inflate, which builds the layout
 * and hands it to bind, or from bind alone on a view they already have. bind resolves each
 * required child, checks that it exists and passes all of them to the private constructor. The
 * fields are final and set once, so an instance keeps pointing at the view tree it was bound to. A
 * missing child makes bind throw instead of returning a partial binding.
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

import com.fenrolio.android.R;

public final class CensusListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView censusBadgeSummary;

  @NonNull
  public final TextView censusClinicalNote;

  @NonNull
  public final LinearLayout censusCustomFields;

  @NonNull
  public final TextView censusDeactivate;

  @NonNull
  public final TextView censusLastVisit;

  @NonNull
  public final TextView censusLastVisitPlaceholder;

  /**
   * Same object as rootView: bind casts the root itself rather than searching for a child, so this
   * field can never trigger the missing-view error.
   */
  @NonNull
  public final LinearLayout censusListItemWrapper;

  @NonNull
  public final TextView censusLocation;

  @NonNull
  public final TextView censusPatientAgeSex;

  @NonNull
  public final TextView censusPatientDob;

  @NonNull
  public final LinearLayout censusPatientDobMrnContainer;

  @NonNull
  public final TextView censusPatientMrn;

  @NonNull
  public final TextView censusPatientName;

  @NonNull
  public final FrameLayout censusPatientRoot;

  @NonNull
  public final TextView censusRoom;

  @NonNull
  public final TextView censusRounding;

  @NonNull
  public final LinearLayout censusSwipeable;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument is
   * non-null.
   */
  private CensusListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView censusBadgeSummary,
      @NonNull TextView censusClinicalNote, @NonNull LinearLayout censusCustomFields,
      @NonNull TextView censusDeactivate, @NonNull TextView censusLastVisit,
      @NonNull TextView censusLastVisitPlaceholder, @NonNull LinearLayout censusListItemWrapper,
      @NonNull TextView censusLocation, @NonNull TextView censusPatientAgeSex,
      @NonNull TextView censusPatientDob, @NonNull LinearLayout censusPatientDobMrnContainer,
      @NonNull TextView censusPatientMrn, @NonNull TextView censusPatientName,
      @NonNull FrameLayout censusPatientRoot, @NonNull TextView censusRoom,
      @NonNull TextView censusRounding, @NonNull LinearLayout censusSwipeable) {
    this.rootView = rootView;
    this.censusBadgeSummary = censusBadgeSummary;
    this.censusClinicalNote = censusClinicalNote;
    this.censusCustomFields = censusCustomFields;
    this.censusDeactivate = censusDeactivate;
    this.censusLastVisit = censusLastVisit;
    this.censusLastVisitPlaceholder = censusLastVisitPlaceholder;
    this.censusListItemWrapper = censusListItemWrapper;
    this.censusLocation = censusLocation;
    this.censusPatientAgeSex = censusPatientAgeSex;
    this.censusPatientDob = censusPatientDob;
    this.censusPatientDobMrnContainer = censusPatientDobMrnContainer;
    this.censusPatientMrn = censusPatientMrn;
    this.censusPatientName = censusPatientName;
    this.censusPatientRoot = censusPatientRoot;
    this.censusRoom = censusRoom;
    this.censusRounding = censusRounding;
    this.censusSwipeable = censusSwipeable;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CensusListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout parameters from a container and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the parent only supplies layout parameters and
    // the returned view is the layout's own top view rather than the parent. Attaching is done
    // separately by addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.census_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the top of a census_list_item tree and a LinearLayout; any other root
   * type throws ClassCastException at the wrapper step, after the first six lookups have
   * succeeded.
   */
  @NonNull
  public static CensusListItemBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves the id of the first
    // missing view for the error after the block. Views are checked in this fixed order, so with
    // both census_room and census_rounding absent only census_room is reported.
    missingId: {
      id = R.id.census_badge_summary;
      TextView censusBadgeSummary = ViewBindings.findChildViewById(rootView, id);
      if (censusBadgeSummary == null) {
        break missingId;
      }

      id = R.id.census_clinical_note;
      TextView censusClinicalNote = ViewBindings.findChildViewById(rootView, id);
      if (censusClinicalNote == null) {
        break missingId;
      }

      id = R.id.census_custom_fields;
      LinearLayout censusCustomFields = ViewBindings.findChildViewById(rootView, id);
      if (censusCustomFields == null) {
        break missingId;
      }

      id = R.id.census_deactivate;
      TextView censusDeactivate = ViewBindings.findChildViewById(rootView, id);
      if (censusDeactivate == null) {
        break missingId;
      }

      id = R.id.census_last_visit;
      TextView censusLastVisit = ViewBindings.findChildViewById(rootView, id);
      if (censusLastVisit == null) {
        break missingId;
      }

      id = R.id.census_last_visit_placeholder;
      TextView censusLastVisitPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (censusLastVisitPlaceholder == null) {
        break missingId;
      }

      // No lookup or null check here; id still holds census_last_visit_placeholder, but nothing
      // can break out at this step.
      LinearLayout censusListItemWrapper = (LinearLayout) rootView;

      id = R.id.census_location;
      TextView censusLocation = ViewBindings.findChildViewById(rootView, id);
      if (censusLocation == null) {
        break missingId;
      }

      id = R.id.census_patient_age_sex;
      TextView censusPatientAgeSex = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientAgeSex == null) {
        break missingId;
      }

      id = R.id.census_patient_dob;
      TextView censusPatientDob = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientDob == null) {
        break missingId;
      }

      id = R.id.census_patient_dob_mrn_container;
      LinearLayout censusPatientDobMrnContainer = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientDobMrnContainer == null) {
        break missingId;
      }

      id = R.id.census_patient_mrn;
      TextView censusPatientMrn = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientMrn == null) {
        break missingId;
      }

      id = R.id.census_patient_name;
      TextView censusPatientName = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientName == null) {
        break missingId;
      }

      id = R.id.census_patient_root;
      FrameLayout censusPatientRoot = ViewBindings.findChildViewById(rootView, id);
      if (censusPatientRoot == null) {
        break missingId;
      }

      id = R.id.census_room;
      TextView censusRoom = ViewBindings.findChildViewById(rootView, id);
      if (censusRoom == null) {
        break missingId;
      }

      id = R.id.census_rounding;
      TextView censusRounding = ViewBindings.findChildViewById(rootView, id);
      if (censusRounding == null) {
        break missingId;
      }

      id = R.id.census_swipeable;
      LinearLayout censusSwipeable = ViewBindings.findChildViewById(rootView, id);
      if (censusSwipeable == null) {
        break missingId;
      }

      // Reached only when every lookup found its view; rootView is cast again for the root field,
      // the same object already held as censusListItemWrapper.
      return new CensusListItemBinding((LinearLayout) rootView, censusBadgeSummary,
          censusClinicalNote, censusCustomFields, censusDeactivate, censusLastVisit,
          censusLastVisitPlaceholder, censusListItemWrapper, censusLocation, censusPatientAgeSex,
          censusPatientDob, censusPatientDobMrnContainer, censusPatientMrn, censusPatientName,
          censusPatientRoot, censusRoom, censusRounding, censusSwipeable);
    }
    // Turns the numeric id into its full resource name so the message names the view; the
    // exception type is NullPointerException even though the cause is a layout mismatch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
