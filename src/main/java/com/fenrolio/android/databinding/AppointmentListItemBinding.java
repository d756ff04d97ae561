/*
 * Binds one appointment list item layout, a TableLayout with four TextViews. inflate builds the
 * tree from R.layout.appointment_list_item and passes its root to bind; bind finds the four views
 * in a fixed order, throws with the first missing id's resource name, and otherwise builds the
 * binding with final fields that never change.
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

public final class AppointmentListItemBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView appointmentDescription;

  @NonNull
  public final TextView appointmentLocation;

  @NonNull
  public final TextView appointmentPatientName;

  @NonNull
  public final TextView appointmentTime;

  private AppointmentListItemBinding(@NonNull TableLayout rootView,
      @NonNull TextView appointmentDescription, @NonNull TextView appointmentLocation,
      @NonNull TextView appointmentPatientName, @NonNull TextView appointmentTime) {
    this.rootView = rootView;
    this.appointmentDescription = appointmentDescription;
    this.appointmentLocation = appointmentLocation;
    this.appointmentPatientName = appointmentPatientName;
    this.appointmentTime = appointmentTime;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppointmentListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets the inflater derive the root's layout params; attachToParent true needs
   * a non-null parent since addView is called on it.
   */
  @NonNull
  public static AppointmentListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.appointment_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppointmentListItemBinding bind(@NonNull View rootView) {
    // Set before each of the four lookups and kept outside the block, so a break leaves it holding
    // the missing id; with only appointment_patient_name absent, two lookups pass, the third
    // breaks, and the message names that id.
    int id;
    missingId: {
      id = R.id.appointment_description;
      TextView appointmentDescription = ViewBindings.findChildViewById(rootView, id);
      if (appointmentDescription == null) {
        break missingId;
      }

      id = R.id.appointment_location;
      TextView appointmentLocation = ViewBindings.findChildViewById(rootView, id);
      if (appointmentLocation == null) {
        break missingId;
      }

      id = R.id.appointment_patient_name;
      TextView appointmentPatientName = ViewBindings.findChildViewById(rootView, id);
      if (appointmentPatientName == null) {
        break missingId;
      }

      id = R.id.appointment_time;
      TextView appointmentTime = ViewBindings.findChildViewById(rootView, id);
      if (appointmentTime == null) {
        break missingId;
      }

      // Reached only when all four views exist; the root must be a TableLayout or this cast throws
      // ClassCastException.
      return new AppointmentListItemBinding((TableLayout) rootView, appointmentDescription,
          appointmentLocation, appointmentPatientName, appointmentTime);
    }
    // getResourceName turns the failed numeric id into readable package:id/name text for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
