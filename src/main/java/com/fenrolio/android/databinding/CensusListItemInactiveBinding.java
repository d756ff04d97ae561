/*
 * Binds the six text views of the inactive census list item layout, whose top view is a
 * TableLayout, into final fields for direct access. inflate builds the layout, optionally attaches
 * it, and passes it to bind. bind looks up each child by id, stops at the first one absent, and
 * only then calls the private constructor with all of them.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class CensusListItemInactiveBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView censusInactiveCellPhone;

  @NonNull
  public final TextView censusInactiveClinicalNote;

  @NonNull
  public final TextView censusInactiveDobAge;

  @NonNull
  public final TextView censusInactiveLastVisit;

  @NonNull
  public final TextView censusInactiveMrn;

  @NonNull
  public final TextView censusInactivePatientName;

  private CensusListItemInactiveBinding(@NonNull TableLayout rootView,
      @NonNull TextView censusInactiveCellPhone, @NonNull TextView censusInactiveClinicalNote,
      @NonNull TextView censusInactiveDobAge, @NonNull TextView censusInactiveLastVisit,
      @NonNull TextView censusInactiveMrn, @NonNull TextView censusInactivePatientName) {
    this.rootView = rootView;
    this.censusInactiveCellPhone = censusInactiveCellPhone;
    this.censusInactiveClinicalNote = censusInactiveClinicalNote;
    this.censusInactiveDobAge = censusInactiveDobAge;
    this.censusInactiveLastVisit = censusInactiveLastVisit;
    this.censusInactiveMrn = censusInactiveMrn;
    this.censusInactivePatientName = censusInactivePatientName;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CensusListItemInactiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the layout is inflated standalone, with no container layout parameters and no
    // attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusListItemInactiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout's own root. Attachment,
    // when asked for, is a separate addView call that needs a non-null parent.
    View root = inflater.inflate(R.layout.census_list_item_inactive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CensusListItemInactiveBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // id is updated before every lookup, so breaking out leaves it pointing at the missing view;
    // the order here decides which id is reported when several are absent.
    missingId: {
      id = R.id.census_inactive_cell_phone;
      TextView censusInactiveCellPhone = ViewBindings.findChildViewById(rootView, id);
      if (censusInactiveCellPhone == null) {
        break missingId;
      }

      id = R.id.census_inactive_clinical_note;
      TextView censusInactiveClinicalNote = ViewBindings.findChildViewById(rootView, id);
      if (censusInactiveClinicalNote == null) {
        break missingId;
      }

      id = R.id.census_inactive_dob_age;
      TextView censusInactiveDobAge = ViewBindings.findChildViewById(rootView, id);
      if (censusInactiveDobAge == null) {
        break missingId;
      }

      id = R.id.census_inactive_last_visit;
      TextView censusInactiveLastVisit = ViewBindings.findChildViewById(rootView, id);
      if (censusInactiveLastVisit == null) {
        break missingId;
      }

      id = R.id.census_inactive_mrn;
      TextView censusInactiveMrn = ViewBindings.findChildViewById(rootView, id);
      if (censusInactiveMrn == null) {
        break missingId;
      }

      id = R.id.census_inactive_patient_name;
      TextView censusInactivePatientName = ViewBindings.findChildViewById(rootView, id);
      if (censusInactivePatientName == null) {
        break missingId;
      }

      // All six children were found, so the constructor receives only non-null views.
      return new CensusListItemInactiveBinding((TableLayout) rootView, censusInactiveCellPhone,
          censusInactiveClinicalNote, censusInactiveDobAge, censusInactiveLastVisit,
          censusInactiveMrn, censusInactivePatientName);
    }
    // Resolves the id to a resource name for the message; a failing bind leaves no binding object
    // behind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
