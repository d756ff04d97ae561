/*
 * Wraps the view tree of the visit layout and gives typed, final references to its named child
 * views, so callers never look them up by ID again. Creation runs one way: inflate builds the tree
 * from R.layout.visit and may add it to a parent, then hands the root to bind. bind looks up each
 * child by ID in a fixed order and only then calls the private constructor. A binding therefore
 * either holds every child view or is never made, because the first ID that can't be found stops
 * bind with a NullPointerException. The root must be a RelativeLayout, since bind casts it before
 * construction.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.woxthebox.draglistview.DragListView;

/**
 * Instances are fixed holders: every field is final and assigned once in the constructor, so a
 * binding stays tied to the one view tree it was built from, and inflating again yields a new
 * binding over new views.
 */
public final class VisitBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The public final fields are how callers reach the views; the references can't be reassigned,
   * but the views they point to can still be changed by callers.
   */
  @NonNull
  public final LinearLayout demographicsBarContainer;

  @NonNull
  public final TableLayout documentsTable;

  @NonNull
  public final TextView icd10EditsError;

  @NonNull
  public final LinearLayout topControlBar;

  @NonNull
  public final LinearLayout topControlBarOutsideContainer;

  @NonNull
  public final Button visitAddAttachments;

  @NonNull
  public final LinearLayout visitApproveOrDeleteRow;

  @NonNull
  public final Button visitApproveVisit;

  @NonNull
  public final LinearLayout visitAttachmentsContainer;

  @NonNull
  public final TextView visitAttachmentsHeader;

  @NonNull
  public final Button visitButtonCensusGroupName;

  @NonNull
  public final Button visitButtonVisitAssisting;

  /**
   * Buttons named visitButton... and TextViews named visitView... with the same suffix are
   * separate views with separate IDs, and bind requires each one to be present.
   */
  @NonNull
  public final Button visitButtonVisitDate;

  @NonNull
  public final Button visitButtonVisitLocation;

  @NonNull
  public final Button visitButtonVisitReferring;

  @NonNull
  public final LinearLayout visitCensusGroup;

  /**
   * Declared as DragListView. If the layout puts a different view class under
   * visit_charge_recyclerview, the assignment in bind throws ClassCastException instead of taking
   * the null branch.
   */
  @NonNull
  public final DragListView visitChargeRecyclerview;

  @NonNull
  public final TextView visitChargesHeader;

  @NonNull
  public final LinearLayout visitChargesHeaderContainer;

  @NonNull
  public final Button visitDeleteVisit;

  @NonNull
  public final TextView visitDiagnosesHeader;

  @NonNull
  public final LinearLayout visitDiagnosesHeaderContainer;

  /**
   * The same type rule as for visitChargeRecyclerview applies to the view under
   * visit_diagnosis_recyclerview.
   */
  @NonNull
  public final DragListView visitDiagnosisRecyclerview;

  @NonNull
  public final LinearLayout visitEditsContainer;

  @NonNull
  public final TextView visitEditsError;

  @NonNull
  public final TextView visitErrorCantCopyCharge;

  @NonNull
  public final TextView visitErrorCantCopyDiagnosis;

  @NonNull
  public final TextView visitFeedbackDisplay;

  @NonNull
  public final TextView visitLabelAssisting;

  @NonNull
  public final TextView visitLabelReferredBy;

  /**
   * An EditText, while visitMessageToBillerReadOnly is a TextView; both are bound together, so the
   * layout must define both IDs.
   */
  @NonNull
  public final EditText visitMessageToBiller;

  @NonNull
  public final TextView visitMessageToBillerReadOnly;

  @NonNull
  public final LinearLayout visitRowAssisting;

  @NonNull
  public final LinearLayout visitRowVisitProvider;

  @NonNull
  public final Button visitSave;

  @NonNull
  public final LinearLayout visitSaveContainer;

  @NonNull
  public final TextView visitScreenTitle;

  @NonNull
  public final ScrollView visitScrollView;

  @NonNull
  public final TextView visitViewCensusGroupName;

  @NonNull
  public final TextView visitViewVisitAssisting;

  @NonNull
  public final TextView visitViewVisitDate;

  @NonNull
  public final TextView visitViewVisitLocation;

  @NonNull
  public final TextView visitViewVisitProvider;

  @NonNull
  public final TextView visitViewVisitReferring;

  /**
   * Private, so a binding can only be built through bind, which has already checked every argument
   * for null; the constructor itself stores references without any checks.
   */
  private VisitBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout demographicsBarContainer, @NonNull TableLayout documentsTable,
      @NonNull TextView icd10EditsError, @NonNull LinearLayout topControlBar,
      @NonNull LinearLayout topControlBarOutsideContainer, @NonNull Button visitAddAttachments,
      @NonNull LinearLayout visitApproveOrDeleteRow, @NonNull Button visitApproveVisit,
      @NonNull LinearLayout visitAttachmentsContainer, @NonNull TextView visitAttachmentsHeader,
      @NonNull Button visitButtonCensusGroupName, @NonNull Button visitButtonVisitAssisting,
      @NonNull Button visitButtonVisitDate, @NonNull Button visitButtonVisitLocation,
      @NonNull Button visitButtonVisitReferring, @NonNull LinearLayout visitCensusGroup,
      @NonNull DragListView visitChargeRecyclerview, @NonNull TextView visitChargesHeader,
      @NonNull LinearLayout visitChargesHeaderContainer, @NonNull Button visitDeleteVisit,
      @NonNull TextView visitDiagnosesHeader,
      @NonNull LinearLayout visitDiagnosesHeaderContainer,
      @NonNull DragListView visitDiagnosisRecyclerview, @NonNull LinearLayout visitEditsContainer,
      @NonNull TextView visitEditsError, @NonNull TextView visitErrorCantCopyCharge,
      @NonNull TextView visitErrorCantCopyDiagnosis, @NonNull TextView visitFeedbackDisplay,
      @NonNull TextView visitLabelAssisting, @NonNull TextView visitLabelReferredBy,
      @NonNull EditText visitMessageToBiller, @NonNull TextView visitMessageToBillerReadOnly,
      @NonNull LinearLayout visitRowAssisting, @NonNull LinearLayout visitRowVisitProvider,
      @NonNull Button visitSave, @NonNull LinearLayout visitSaveContainer,
      @NonNull TextView visitScreenTitle, @NonNull ScrollView visitScrollView,
      @NonNull TextView visitViewCensusGroupName, @NonNull TextView visitViewVisitAssisting,
      @NonNull TextView visitViewVisitDate, @NonNull TextView visitViewVisitLocation,
      @NonNull TextView visitViewVisitProvider, @NonNull TextView visitViewVisitReferring) {
    // Plain reference stores: the views stay owned by the view hierarchy, and the binding only
    // points at them.
    this.rootView = rootView;
    this.demographicsBarContainer = demographicsBarContainer;
    this.documentsTable = documentsTable;
    this.icd10EditsError = icd10EditsError;
    this.topControlBar = topControlBar;
    this.topControlBarOutsideContainer = topControlBarOutsideContainer;
    this.visitAddAttachments = visitAddAttachments;
    this.visitApproveOrDeleteRow = visitApproveOrDeleteRow;
    this.visitApproveVisit = visitApproveVisit;
    this.visitAttachmentsContainer = visitAttachmentsContainer;
    this.visitAttachmentsHeader = visitAttachmentsHeader;
    this.visitButtonCensusGroupName = visitButtonCensusGroupName;
    this.visitButtonVisitAssisting = visitButtonVisitAssisting;
    this.visitButtonVisitDate = visitButtonVisitDate;
    this.visitButtonVisitLocation = visitButtonVisitLocation;
    this.visitButtonVisitReferring = visitButtonVisitReferring;
    this.visitCensusGroup = visitCensusGroup;
    this.visitChargeRecyclerview = visitChargeRecyclerview;
    this.visitChargesHeader = visitChargesHeader;
    this.visitChargesHeaderContainer = visitChargesHeaderContainer;
    this.visitDeleteVisit = visitDeleteVisit;
    this.visitDiagnosesHeader = visitDiagnosesHeader;
    this.visitDiagnosesHeaderContainer = visitDiagnosesHeaderContainer;
    this.visitDiagnosisRecyclerview = visitDiagnosisRecyclerview;
    this.visitEditsContainer = visitEditsContainer;
    this.visitEditsError = visitEditsError;
    this.visitErrorCantCopyCharge = visitErrorCantCopyCharge;
    this.visitErrorCantCopyDiagnosis = visitErrorCantCopyDiagnosis;
    this.visitFeedbackDisplay = visitFeedbackDisplay;
    this.visitLabelAssisting = visitLabelAssisting;
    this.visitLabelReferredBy = visitLabelReferredBy;
    this.visitMessageToBiller = visitMessageToBiller;
    this.visitMessageToBillerReadOnly = visitMessageToBillerReadOnly;
    this.visitRowAssisting = visitRowAssisting;
    this.visitRowVisitProvider = visitRowVisitProvider;
    this.visitSave = visitSave;
    this.visitSaveContainer = visitSaveContainer;
    this.visitScreenTitle = visitScreenTitle;
    this.visitScrollView = visitScrollView;
    this.visitViewCensusGroupName = visitViewCensusGroupName;
    this.visitViewVisitAssisting = visitViewVisitAssisting;
    this.visitViewVisitDate = visitViewVisitDate;
    this.visitViewVisitLocation = visitViewVisitLocation;
    this.visitViewVisitProvider = visitViewVisitProvider;
    this.visitViewVisitReferring = visitViewVisitReferring;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to RelativeLayout, matching the cast made
   * in bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VisitBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree detached and with no parent, so the root element's layout_ attributes are
    // not turned into LayoutParams until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VisitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates detached and passes parent only so the inflater can build matching
    // LayoutParams. This makes the call return the layout's own root rather than parent, and that
    // root is what bind must receive.
    View root = inflater.inflate(R.layout.visit, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException. Adding here, after inflation, attaches the same root that bind then
    // inspects.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a required ID is missing, the exception is thrown while
    // root is already added to parent.
    return bind(root);
  }

  /**
   * Also usable alone for a tree inflated elsewhere, provided it has a RelativeLayout root and
   * contains every ID looked up below.
   */
  @NonNull
  public static VisitBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first writes its ID to id, so when a check breaks out of this block, id names
    // the view that was not found. Lookups run in source order and stop at the first miss: if
    // visit_save and visit_scroll_view were both absent, visit_save is checked first and is the
    // one reported.
    missingId: {
      id = R.id.demographics_bar_container;
      // findChildViewById returns null when no view under rootView has this ID. The result's type
      // comes from the target variable, so a view of the wrong class throws ClassCastException
      // here rather than breaking out.
      LinearLayout demographicsBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (demographicsBarContainer == null) {
        break missingId;
      }

      // Each later lookup repeats this pattern unchanged; only its position decides which ID is
      // reported when several are missing.
      id = R.id.documents_table;
      TableLayout documentsTable = ViewBindings.findChildViewById(rootView, id);
      if (documentsTable == null) {
        break missingId;
      }

      id = R.id.icd10_edits_error;
      TextView icd10EditsError = ViewBindings.findChildViewById(rootView, id);
      if (icd10EditsError == null) {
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

      id = R.id.visit_add_attachments;
      Button visitAddAttachments = ViewBindings.findChildViewById(rootView, id);
      if (visitAddAttachments == null) {
        break missingId;
      }

      id = R.id.visit_approve_or_delete_row;
      LinearLayout visitApproveOrDeleteRow = ViewBindings.findChildViewById(rootView, id);
      if (visitApproveOrDeleteRow == null) {
        break missingId;
      }

      id = R.id.visit_approve_visit;
      Button visitApproveVisit = ViewBindings.findChildViewById(rootView, id);
      if (visitApproveVisit == null) {
        break missingId;
      }

      id = R.id.visit_attachments_container;
      LinearLayout visitAttachmentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitAttachmentsContainer == null) {
        break missingId;
      }

      id = R.id.visit_attachments_header;
      TextView visitAttachmentsHeader = ViewBindings.findChildViewById(rootView, id);
      if (visitAttachmentsHeader == null) {
        break missingId;
      }

      id = R.id.visit_button_census_group_name;
      Button visitButtonCensusGroupName = ViewBindings.findChildViewById(rootView, id);
      if (visitButtonCensusGroupName == null) {
        break missingId;
      }

      id = R.id.visit_button_visit_assisting;
      Button visitButtonVisitAssisting = ViewBindings.findChildViewById(rootView, id);
      if (visitButtonVisitAssisting == null) {
        break missingId;
      }

      id = R.id.visit_button_visit_date;
      Button visitButtonVisitDate = ViewBindings.findChildViewById(rootView, id);
      if (visitButtonVisitDate == null) {
        break missingId;
      }

      id = R.id.visit_button_visit_location;
      Button visitButtonVisitLocation = ViewBindings.findChildViewById(rootView, id);
      if (visitButtonVisitLocation == null) {
        break missingId;
      }

      id = R.id.visit_button_visit_referring;
      Button visitButtonVisitReferring = ViewBindings.findChildViewById(rootView, id);
      if (visitButtonVisitReferring == null) {
        break missingId;
      }

      id = R.id.visit_census_group;
      LinearLayout visitCensusGroup = ViewBindings.findChildViewById(rootView, id);
      if (visitCensusGroup == null) {
        break missingId;
      }

      id = R.id.visit_charge_recyclerview;
      DragListView visitChargeRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (visitChargeRecyclerview == null) {
        break missingId;
      }

      id = R.id.visit_charges_header;
      TextView visitChargesHeader = ViewBindings.findChildViewById(rootView, id);
      if (visitChargesHeader == null) {
        break missingId;
      }

      id = R.id.visit_charges_header_container;
      LinearLayout visitChargesHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitChargesHeaderContainer == null) {
        break missingId;
      }

      id = R.id.visit_delete_visit;
      Button visitDeleteVisit = ViewBindings.findChildViewById(rootView, id);
      if (visitDeleteVisit == null) {
        break missingId;
      }

      id = R.id.visit_diagnoses_header;
      TextView visitDiagnosesHeader = ViewBindings.findChildViewById(rootView, id);
      if (visitDiagnosesHeader == null) {
        break missingId;
      }

      id = R.id.visit_diagnoses_header_container;
      LinearLayout visitDiagnosesHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitDiagnosesHeaderContainer == null) {
        break missingId;
      }

      id = R.id.visit_diagnosis_recyclerview;
      DragListView visitDiagnosisRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (visitDiagnosisRecyclerview == null) {
        break missingId;
      }

      id = R.id.visit_edits_container;
      LinearLayout visitEditsContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitEditsContainer == null) {
        break missingId;
      }

      id = R.id.visit_edits_error;
      TextView visitEditsError = ViewBindings.findChildViewById(rootView, id);
      if (visitEditsError == null) {
        break missingId;
      }

      id = R.id.visit_error_cant_copy_charge;
      TextView visitErrorCantCopyCharge = ViewBindings.findChildViewById(rootView, id);
      if (visitErrorCantCopyCharge == null) {
        break missingId;
      }

      id = R.id.visit_error_cant_copy_diagnosis;
      TextView visitErrorCantCopyDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (visitErrorCantCopyDiagnosis == null) {
        break missingId;
      }

      id = R.id.visit_feedback_display;
      TextView visitFeedbackDisplay = ViewBindings.findChildViewById(rootView, id);
      if (visitFeedbackDisplay == null) {
        break missingId;
      }

      id = R.id.visit_label_assisting;
      TextView visitLabelAssisting = ViewBindings.findChildViewById(rootView, id);
      if (visitLabelAssisting == null) {
        break missingId;
      }

      id = R.id.visit_label_referred_by;
      TextView visitLabelReferredBy = ViewBindings.findChildViewById(rootView, id);
      if (visitLabelReferredBy == null) {
        break missingId;
      }

      id = R.id.visit_message_to_biller;
      EditText visitMessageToBiller = ViewBindings.findChildViewById(rootView, id);
      if (visitMessageToBiller == null) {
        break missingId;
      }

      id = R.id.visit_message_to_biller_read_only;
      TextView visitMessageToBillerReadOnly = ViewBindings.findChildViewById(rootView, id);
      if (visitMessageToBillerReadOnly == null) {
        break missingId;
      }

      id = R.id.visit_row_assisting;
      LinearLayout visitRowAssisting = ViewBindings.findChildViewById(rootView, id);
      if (visitRowAssisting == null) {
        break missingId;
      }

      id = R.id.visit_row_visit_provider;
      LinearLayout visitRowVisitProvider = ViewBindings.findChildViewById(rootView, id);
      if (visitRowVisitProvider == null) {
        break missingId;
      }

      id = R.id.visit_save;
      Button visitSave = ViewBindings.findChildViewById(rootView, id);
      if (visitSave == null) {
        break missingId;
      }

      id = R.id.visit_save_container;
      LinearLayout visitSaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitSaveContainer == null) {
        break missingId;
      }

      id = R.id.visit_screen_title;
      TextView visitScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (visitScreenTitle == null) {
        break missingId;
      }

      id = R.id.visit_scroll_view;
      ScrollView visitScrollView = ViewBindings.findChildViewById(rootView, id);
      if (visitScrollView == null) {
        break missingId;
      }

      id = R.id.visit_view_census_group_name;
      TextView visitViewCensusGroupName = ViewBindings.findChildViewById(rootView, id);
      if (visitViewCensusGroupName == null) {
        break missingId;
      }

      id = R.id.visit_view_visit_assisting;
      TextView visitViewVisitAssisting = ViewBindings.findChildViewById(rootView, id);
      if (visitViewVisitAssisting == null) {
        break missingId;
      }

      id = R.id.visit_view_visit_date;
      TextView visitViewVisitDate = ViewBindings.findChildViewById(rootView, id);
      if (visitViewVisitDate == null) {
        break missingId;
      }

      id = R.id.visit_view_visit_location;
      TextView visitViewVisitLocation = ViewBindings.findChildViewById(rootView, id);
      if (visitViewVisitLocation == null) {
        break missingId;
      }

      id = R.id.visit_view_visit_provider;
      TextView visitViewVisitProvider = ViewBindings.findChildViewById(rootView, id);
      if (visitViewVisitProvider == null) {
        break missingId;
      }

      id = R.id.visit_view_visit_referring;
      TextView visitViewVisitReferring = ViewBindings.findChildViewById(rootView, id);
      if (visitViewVisitReferring == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast still throws ClassCastException if bind
      // was handed a root of any type other than RelativeLayout.
      return new VisitBinding((RelativeLayout) rootView, demographicsBarContainer, documentsTable,
          icd10EditsError, topControlBar, topControlBarOutsideContainer, visitAddAttachments,
          visitApproveOrDeleteRow, visitApproveVisit, visitAttachmentsContainer,
          visitAttachmentsHeader, visitButtonCensusGroupName, visitButtonVisitAssisting,
          visitButtonVisitDate, visitButtonVisitLocation, visitButtonVisitReferring,
          visitCensusGroup, visitChargeRecyclerview, visitChargesHeader,
          visitChargesHeaderContainer, visitDeleteVisit, visitDiagnosesHeader,
          visitDiagnosesHeaderContainer, visitDiagnosisRecyclerview, visitEditsContainer,
          visitEditsError, visitErrorCantCopyCharge, visitErrorCantCopyDiagnosis,
          visitFeedbackDisplay, visitLabelAssisting, visitLabelReferredBy, visitMessageToBiller,
          visitMessageToBillerReadOnly, visitRowAssisting, visitRowVisitProvider, visitSave,
          visitSaveContainer, visitScreenTitle, visitScrollView, visitViewCensusGroupName,
          visitViewVisitAssisting, visitViewVisitDate, visitViewVisitLocation,
          visitViewVisitProvider, visitViewVisitReferring);
    }
    // Reached only through a break, so id is the missing one. getResourceName gives the
    // "package:type/entry" form, for example "com.fenrolio.android:id/visit_save", which is easier
    // to trace than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never hold a partly filled binding; the
    // message carries the resolved ID name rather than the integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
