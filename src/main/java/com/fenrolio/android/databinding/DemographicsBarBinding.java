/*
 * Binds the demographics_bar layout, whose root is a FrameLayout, to twenty-nine public fields,
 * one per required view found below the root. Either inflate overload builds the tree and passes
 * its top view to bind, which looks each id up in a fixed order and stops at the first one that is
 * absent. A labelled block keeps the last tried id in a local, so a single throw after the block
 * can name whichever view was missing. Only when every lookup succeeds does the constructor run
 * and bind return. The fields are final references set once in the constructor.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DemographicsBarBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, returned by getRoot. It is kept private, so callers reach it
   * only through that method.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView demoBarAppointmentDescriptionButton;

  @NonNull
  public final ImageButton demoBarAppointmentDescriptionButtonExpand;

  @NonNull
  public final LinearLayout demoBarAppointmentDescriptionButtonWrapper;

  @NonNull
  public final EditText demoBarCellPhoneEditable;

  @NonNull
  public final TextView demoBarCellPhoneLabel;

  /**
   * Typed as plain View, so the binding only guarantees that some view with this id exists, not
   * what class it is.
   */
  @NonNull
  public final View demoBarCellPhoneSpacer;

  @NonNull
  public final TextView demoBarClinicalNoteButton;

  /**
   * Like the cell phone spacer, this is held only as a View, so no subclass is required of it.
   */
  @NonNull
  public final View demoBarClinicalNoteButtonSpacer;

  @NonNull
  public final LinearLayout demoBarClinicalNoteButtonWrapper;

  @NonNull
  public final TextView demoBarDobAge;

  /**
   * Unlike the cell phone and name fields, which are EditText, this field is a Button, so only
   * Button and TextView behaviour is reachable through it.
   */
  @NonNull
  public final Button demoBarDobEditable;

  @NonNull
  public final TextView demoBarDobLabel;

  @NonNull
  public final LinearLayout demoBarDupeChecker;

  @NonNull
  public final LinearLayout demoBarDupeCheckerContainer;

  @NonNull
  public final Button demoBarEditButton;

  /**
   * This is the only FrameLayout in the binding apart from the root.
   */
  @NonNull
  public final FrameLayout demoBarEditButtonContainer;

  @NonNull
  public final TextView demoBarMrn;

  @NonNull
  public final LinearLayout demoBarPatientDemographics;

  @NonNull
  public final EditText demoBarPatientFirstNameEditable;

  @NonNull
  public final EditText demoBarPatientLastNameEditable;

  @NonNull
  public final EditText demoBarPatientMiddleNameEditable;

  @NonNull
  public final TextView demoBarPatientName;

  @NonNull
  public final Button patientButtonGender;

  @NonNull
  public final LinearLayout patientCellPhoneRow;

  @NonNull
  public final LinearLayout patientDobRow;

  @NonNull
  public final LinearLayout patientFirstNameRow;

  @NonNull
  public final LinearLayout patientLastNameRow;

  @NonNull
  public final LinearLayout patientMaleFemaleRow;

  @NonNull
  public final LinearLayout patientMiddleNameRow;

  /**
   * The constructor is private, so instances come only from bind, which has already found every
   * argument. The parameter order must match the call in bind exactly, because many neighbouring
   * parameters share a type and swapping two of them would still compile while wiring the wrong
   * views.
   */
  private DemographicsBarBinding(@NonNull FrameLayout rootView,
      @NonNull TextView demoBarAppointmentDescriptionButton,
      @NonNull ImageButton demoBarAppointmentDescriptionButtonExpand,
      @NonNull LinearLayout demoBarAppointmentDescriptionButtonWrapper,
      @NonNull EditText demoBarCellPhoneEditable, @NonNull TextView demoBarCellPhoneLabel,
      @NonNull View demoBarCellPhoneSpacer, @NonNull TextView demoBarClinicalNoteButton,
      @NonNull View demoBarClinicalNoteButtonSpacer,
      @NonNull LinearLayout demoBarClinicalNoteButtonWrapper, @NonNull TextView demoBarDobAge,
      @NonNull Button demoBarDobEditable, @NonNull TextView demoBarDobLabel,
      @NonNull LinearLayout demoBarDupeChecker,
      @NonNull LinearLayout demoBarDupeCheckerContainer, @NonNull Button demoBarEditButton,
      @NonNull FrameLayout demoBarEditButtonContainer, @NonNull TextView demoBarMrn,
      @NonNull LinearLayout demoBarPatientDemographics,
      @NonNull EditText demoBarPatientFirstNameEditable,
      @NonNull EditText demoBarPatientLastNameEditable,
      @NonNull EditText demoBarPatientMiddleNameEditable, @NonNull TextView demoBarPatientName,
      @NonNull Button patientButtonGender, @NonNull LinearLayout patientCellPhoneRow,
      @NonNull LinearLayout patientDobRow, @NonNull LinearLayout patientFirstNameRow,
      @NonNull LinearLayout patientLastNameRow, @NonNull LinearLayout patientMaleFemaleRow,
      @NonNull LinearLayout patientMiddleNameRow) {
    this.rootView = rootView;
    this.demoBarAppointmentDescriptionButton = demoBarAppointmentDescriptionButton;
    this.demoBarAppointmentDescriptionButtonExpand = demoBarAppointmentDescriptionButtonExpand;
    this.demoBarAppointmentDescriptionButtonWrapper = demoBarAppointmentDescriptionButtonWrapper;
    this.demoBarCellPhoneEditable = demoBarCellPhoneEditable;
    this.demoBarCellPhoneLabel = demoBarCellPhoneLabel;
    this.demoBarCellPhoneSpacer = demoBarCellPhoneSpacer;
    this.demoBarClinicalNoteButton = demoBarClinicalNoteButton;
    this.demoBarClinicalNoteButtonSpacer = demoBarClinicalNoteButtonSpacer;
    this.demoBarClinicalNoteButtonWrapper = demoBarClinicalNoteButtonWrapper;
    this.demoBarDobAge = demoBarDobAge;
    this.demoBarDobEditable = demoBarDobEditable;
    this.demoBarDobLabel = demoBarDobLabel;
    this.demoBarDupeChecker = demoBarDupeChecker;
    this.demoBarDupeCheckerContainer = demoBarDupeCheckerContainer;
    this.demoBarEditButton = demoBarEditButton;
    this.demoBarEditButtonContainer = demoBarEditButtonContainer;
    this.demoBarMrn = demoBarMrn;
    this.demoBarPatientDemographics = demoBarPatientDemographics;
    this.demoBarPatientFirstNameEditable = demoBarPatientFirstNameEditable;
    this.demoBarPatientLastNameEditable = demoBarPatientLastNameEditable;
    this.demoBarPatientMiddleNameEditable = demoBarPatientMiddleNameEditable;
    this.demoBarPatientName = demoBarPatientName;
    this.patientButtonGender = patientButtonGender;
    this.patientCellPhoneRow = patientCellPhoneRow;
    this.patientDobRow = patientDobRow;
    this.patientFirstNameRow = patientFirstNameRow;
    this.patientLastNameRow = patientLastNameRow;
    this.patientMaleFemaleRow = patientMaleFemaleRow;
    this.patientMiddleNameRow = patientMiddleNameRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DemographicsBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving the caller to add the root to a container later.
    // Layout params then come from the layout file alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemographicsBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own FrameLayout rather than the
    // parent, while the parent still supplies layout params.
    View root = inflater.inflate(R.layout.demographics_bar, parent, false);
    // When this is true, parent must be non-null, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemographicsBarBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. It must be assigned before each lookup so the code
    // after the block reports the right one.
    int id;
    // Any break leaves this block with id still naming the view that was not found, and all later
    // lookups are skipped.
    missingId: {
      // Each lookup searches the root's descendants. A view found with a class that does not fit
      // its declared type fails on assignment with a ClassCastException instead of taking the
      // break.
      id = R.id.demo_bar_appointment_description_button;
      TextView demoBarAppointmentDescriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (demoBarAppointmentDescriptionButton == null) {
        break missingId;
      }

      id = R.id.demo_bar_appointment_description_button_expand;
      ImageButton demoBarAppointmentDescriptionButtonExpand = ViewBindings.findChildViewById(rootView, id);
      if (demoBarAppointmentDescriptionButtonExpand == null) {
        break missingId;
      }

      id = R.id.demo_bar_appointment_description_button_wrapper;
      LinearLayout demoBarAppointmentDescriptionButtonWrapper = ViewBindings.findChildViewById(rootView, id);
      if (demoBarAppointmentDescriptionButtonWrapper == null) {
        break missingId;
      }

      // The three EditText fields for names and this cell phone field are all looked up the same
      // way. A null here means the id is absent, not that the view is empty.
      id = R.id.demo_bar_cell_phone_editable;
      EditText demoBarCellPhoneEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarCellPhoneEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_cell_phone_label;
      TextView demoBarCellPhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (demoBarCellPhoneLabel == null) {
        break missingId;
      }

      id = R.id.demo_bar_cell_phone_spacer;
      View demoBarCellPhoneSpacer = ViewBindings.findChildViewById(rootView, id);
      if (demoBarCellPhoneSpacer == null) {
        break missingId;
      }

      id = R.id.demo_bar_clinical_note_button;
      TextView demoBarClinicalNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (demoBarClinicalNoteButton == null) {
        break missingId;
      }

      id = R.id.demo_bar_clinical_note_button_spacer;
      View demoBarClinicalNoteButtonSpacer = ViewBindings.findChildViewById(rootView, id);
      if (demoBarClinicalNoteButtonSpacer == null) {
        break missingId;
      }

      id = R.id.demo_bar_clinical_note_button_wrapper;
      LinearLayout demoBarClinicalNoteButtonWrapper = ViewBindings.findChildViewById(rootView, id);
      if (demoBarClinicalNoteButtonWrapper == null) {
        break missingId;
      }

      // Example: if demo_bar_dob_age is absent, the break happens here with id equal to
      // R.id.demo_bar_dob_age. The lookups from demo_bar_dob_editable onward never run, and the
      // message names this id's resource.
      id = R.id.demo_bar_dob_age;
      TextView demoBarDobAge = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDobAge == null) {
        break missingId;
      }

      id = R.id.demo_bar_dob_editable;
      Button demoBarDobEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDobEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_dob_label;
      TextView demoBarDobLabel = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDobLabel == null) {
        break missingId;
      }

      id = R.id.demo_bar_dupe_checker;
      LinearLayout demoBarDupeChecker = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDupeChecker == null) {
        break missingId;
      }

      id = R.id.demo_bar_dupe_checker_container;
      LinearLayout demoBarDupeCheckerContainer = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDupeCheckerContainer == null) {
        break missingId;
      }

      id = R.id.demo_bar_edit_button;
      Button demoBarEditButton = ViewBindings.findChildViewById(rootView, id);
      if (demoBarEditButton == null) {
        break missingId;
      }

      id = R.id.demo_bar_edit_button_container;
      FrameLayout demoBarEditButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (demoBarEditButtonContainer == null) {
        break missingId;
      }

      // The lookup order follows the field declaration order, so the first missing view in that
      // order is the one reported even if several are absent.
      id = R.id.demo_bar_mrn;
      TextView demoBarMrn = ViewBindings.findChildViewById(rootView, id);
      if (demoBarMrn == null) {
        break missingId;
      }

      id = R.id.demo_bar_patient_demographics;
      LinearLayout demoBarPatientDemographics = ViewBindings.findChildViewById(rootView, id);
      if (demoBarPatientDemographics == null) {
        break missingId;
      }

      id = R.id.demo_bar_patient_first_name_editable;
      EditText demoBarPatientFirstNameEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarPatientFirstNameEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_patient_last_name_editable;
      EditText demoBarPatientLastNameEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarPatientLastNameEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_patient_middle_name_editable;
      EditText demoBarPatientMiddleNameEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarPatientMiddleNameEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_patient_name;
      TextView demoBarPatientName = ViewBindings.findChildViewById(rootView, id);
      if (demoBarPatientName == null) {
        break missingId;
      }

      // From here on the ids use the patient_ prefix rather than demo_bar_, but they are checked
      // the same way and are just as required.
      id = R.id.patient_button_gender;
      Button patientButtonGender = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonGender == null) {
        break missingId;
      }

      id = R.id.patient_cell_phone_row;
      LinearLayout patientCellPhoneRow = ViewBindings.findChildViewById(rootView, id);
      if (patientCellPhoneRow == null) {
        break missingId;
      }

      id = R.id.patient_dob_row;
      LinearLayout patientDobRow = ViewBindings.findChildViewById(rootView, id);
      if (patientDobRow == null) {
        break missingId;
      }

      id = R.id.patient_first_name_row;
      LinearLayout patientFirstNameRow = ViewBindings.findChildViewById(rootView, id);
      if (patientFirstNameRow == null) {
        break missingId;
      }

      id = R.id.patient_last_name_row;
      LinearLayout patientLastNameRow = ViewBindings.findChildViewById(rootView, id);
      if (patientLastNameRow == null) {
        break missingId;
      }

      id = R.id.patient_male_female_row;
      LinearLayout patientMaleFemaleRow = ViewBindings.findChildViewById(rootView, id);
      if (patientMaleFemaleRow == null) {
        break missingId;
      }

      // This is the last of the twenty-nine checks. Passing it means every field is non-null,
      // which matches the NonNull annotations on the fields.
      id = R.id.patient_middle_name_row;
      LinearLayout patientMiddleNameRow = ViewBindings.findChildViewById(rootView, id);
      if (patientMiddleNameRow == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root cast assumes the layout's top view is a
      // FrameLayout and throws ClassCastException otherwise.
      return new DemographicsBarBinding((FrameLayout) rootView, demoBarAppointmentDescriptionButton,
          demoBarAppointmentDescriptionButtonExpand, demoBarAppointmentDescriptionButtonWrapper,
          demoBarCellPhoneEditable, demoBarCellPhoneLabel, demoBarCellPhoneSpacer,
          demoBarClinicalNoteButton, demoBarClinicalNoteButtonSpacer,
          demoBarClinicalNoteButtonWrapper, demoBarDobAge, demoBarDobEditable, demoBarDobLabel,
          demoBarDupeChecker, demoBarDupeCheckerContainer, demoBarEditButton,
          demoBarEditButtonContainer, demoBarMrn, demoBarPatientDemographics,
          demoBarPatientFirstNameEditable, demoBarPatientLastNameEditable,
          demoBarPatientMiddleNameEditable, demoBarPatientName, patientButtonGender,
          patientCellPhoneRow, patientDobRow, patientFirstNameRow, patientLastNameRow,
          patientMaleFemaleRow, patientMiddleNameRow);
    }
    // Runs only after a break. getResourceName turns the numeric id into its package:type/entry
    // form, for example a name ending in id/demo_bar_dob_age.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException whose message starts with the fixed
    // prefix, so callers catching that type see it as well.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
