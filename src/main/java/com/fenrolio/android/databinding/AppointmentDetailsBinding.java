/*
 * Binds the appointment details layout: inflate builds the tree from R.layout.appointment_details
 * and passes its root to bind, which finds each of fifteen required views by id and hands them
 * with the root RelativeLayout to the private constructor. A missing id stops bind at the first
 * absent view in its lookup order and throws with that id's resource name; otherwise every public
 * field is set once and never changes.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

/**
 * Holding an instance means all fifteen views were found; the final fields stay pointed at the
 * same views for the object's life.
 */
public final class AppointmentDetailsBinding implements ViewBinding {
  /**
   * Set by casting the view given to bind, so the layout root must be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton appointmentCreateVisit;

  @NonNull
  public final TextView appointmentDate;

  @NonNull
  public final TextView appointmentDescription;

  @NonNull
  public final Button appointmentDoneButton;

  @NonNull
  public final LinearLayout appointmentDoneButtonContainer;

  @NonNull
  public final TextView appointmentLabelVisit;

  @NonNull
  public final TextView appointmentLocation;

  @NonNull
  public final LinearLayout appointmentRowDateTime;

  @NonNull
  public final TextView appointmentScreenTitle;

  /**
   * A ScrollView inside the tree, found by id; it is not the root, which getRoot returns as the
   * RelativeLayout.
   */
  @NonNull
  public final ScrollView appointmentScrollView;

  @NonNull
  public final TextView appointmentTime;

  @NonNull
  public final LinearLayout appointmentVisitHxList;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final LinearLayout demographicsBarContainer;

  @NonNull
  public final LinearLayout topControlBar;

  /**
   * Only bind calls this. Six TextView and six LinearLayout parameters are positional, so a
   * swapped pair in the call from bind would compile and wire fields to the wrong views; the call
   * must follow this order.
   */
  private AppointmentDetailsBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton appointmentCreateVisit, @NonNull TextView appointmentDate,
      @NonNull TextView appointmentDescription, @NonNull Button appointmentDoneButton,
      @NonNull LinearLayout appointmentDoneButtonContainer,
      @NonNull TextView appointmentLabelVisit, @NonNull TextView appointmentLocation,
      @NonNull LinearLayout appointmentRowDateTime, @NonNull TextView appointmentScreenTitle,
      @NonNull ScrollView appointmentScrollView, @NonNull TextView appointmentTime,
      @NonNull LinearLayout appointmentVisitHxList, @NonNull LinearLayout bottomControlBar,
      @NonNull LinearLayout demographicsBarContainer, @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.appointmentCreateVisit = appointmentCreateVisit;
    this.appointmentDate = appointmentDate;
    this.appointmentDescription = appointmentDescription;
    this.appointmentDoneButton = appointmentDoneButton;
    this.appointmentDoneButtonContainer = appointmentDoneButtonContainer;
    this.appointmentLabelVisit = appointmentLabelVisit;
    this.appointmentLocation = appointmentLocation;
    this.appointmentRowDateTime = appointmentRowDateTime;
    this.appointmentScreenTitle = appointmentScreenTitle;
    this.appointmentScrollView = appointmentScrollView;
    this.appointmentTime = appointmentTime;
    this.appointmentVisitHxList = appointmentVisitHxList;
    this.bottomControlBar = bottomControlBar;
    this.demographicsBarContainer = demographicsBarContainer;
    this.topControlBar = topControlBar;
  }

  /**
   * Returns the RelativeLayout root, narrowed from ViewBinding's View type so callers need no
   * cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppointmentDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static AppointmentDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false so the returned view is the layout root that bind
    // needs; any attaching happens on the next lines instead.
    View root = inflater.inflate(R.layout.appointment_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout root, since it is cast to RelativeLayout at the end; a tree
   * lacking any required id throws NullPointerException, and a view of the wrong class under an id
   * throws ClassCastException at its assignment.
   */
  @NonNull
  public static AppointmentDetailsBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block and set before every lookup, so after a break it holds the id
    // that failed. Example: if appointment_time alone is absent, the ten lookups before it pass,
    // the eleventh breaks, and the message names appointment_time.
    int id;
    missingId: {
      id = R.id.appointment_create_visit;
      MaterialButton appointmentCreateVisit = ViewBindings.findChildViewById(rootView, id);
      if (appointmentCreateVisit == null) {
        break missingId;
      }

      id = R.id.appointment_date;
      TextView appointmentDate = ViewBindings.findChildViewById(rootView, id);
      if (appointmentDate == null) {
        break missingId;
      }

      id = R.id.appointment_description;
      TextView appointmentDescription = ViewBindings.findChildViewById(rootView, id);
      if (appointmentDescription == null) {
        break missingId;
      }

      id = R.id.appointment_done_button;
      Button appointmentDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (appointmentDoneButton == null) {
        break missingId;
      }

      id = R.id.appointment_done_button_container;
      LinearLayout appointmentDoneButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (appointmentDoneButtonContainer == null) {
        break missingId;
      }

      id = R.id.appointment_label_visit;
      TextView appointmentLabelVisit = ViewBindings.findChildViewById(rootView, id);
      if (appointmentLabelVisit == null) {
        break missingId;
      }

      id = R.id.appointment_location;
      TextView appointmentLocation = ViewBindings.findChildViewById(rootView, id);
      if (appointmentLocation == null) {
        break missingId;
      }

      id = R.id.appointment_row_date_time;
      LinearLayout appointmentRowDateTime = ViewBindings.findChildViewById(rootView, id);
      if (appointmentRowDateTime == null) {
        break missingId;
      }

      id = R.id.appointment_screen_title;
      TextView appointmentScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (appointmentScreenTitle == null) {
        break missingId;
      }

      id = R.id.appointment_scroll_view;
      ScrollView appointmentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (appointmentScrollView == null) {
        break missingId;
      }

      id = R.id.appointment_time;
      TextView appointmentTime = ViewBindings.findChildViewById(rootView, id);
      if (appointmentTime == null) {
        break missingId;
      }

      id = R.id.appointment_visit_hx_list;
      LinearLayout appointmentVisitHxList = ViewBindings.findChildViewById(rootView, id);
      if (appointmentVisitHxList == null) {
        break missingId;
      }

      id = R.id.bottom_control_bar;
      LinearLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.demographics_bar_container;
      LinearLayout demographicsBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (demographicsBarContainer == null) {
        break missingId;
      }

      // Last of the fifteen lookups; with several views missing, only the earliest in this order
      // is reported.
      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // The root is cast only after every id resolved; the arguments must match the constructor's
      // parameter order.
      return new AppointmentDetailsBinding((RelativeLayout) rootView, appointmentCreateVisit,
          appointmentDate, appointmentDescription, appointmentDoneButton,
          appointmentDoneButtonContainer, appointmentLabelVisit, appointmentLocation,
          appointmentRowDateTime, appointmentScreenTitle, appointmentScrollView, appointmentTime,
          appointmentVisitHxList, bottomControlBar, demographicsBarContainer, topControlBar);
    }
    // Reached only by a break; getResourceName converts the numeric id into its package:id/name
    // text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
