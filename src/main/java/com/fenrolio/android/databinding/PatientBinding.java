/*
 * Binds the widgets of the patient layout to typed, final fields, so callers reach each one
 * without their own id lookups. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or hand an already inflated root straight to bind. bind looks
 * up 64 ids under the root in a fixed order and builds the object only when every one of them
 * resolves, so each public field is non-null from construction on. The first absent id ends the
 * bind with a NullPointerException naming that id, and no partial binding is ever returned. Fields
 * are final and set once, so one binding always describes one inflated view tree.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.ConversationListView;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.PMDCircleButton;

/**
 * Implements ViewBinding so generic code can ask for the root through getRoot. The constructor is
 * private, so bind is the only way to get an instance, whether called directly or through inflate.
 */
public final class PatientBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is kept private and exposed through getRoot with the narrower
   * RelativeLayout type. bind casts the incoming root to this class, so a root of any other class
   * fails there.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomControlBar;

  @NonNull
  public final Button contactPatientCellPhone;

  @NonNull
  public final LinearLayout demographicsBarContainer;

  @NonNull
  public final LinearLayout demographicsBarScrollableContainer;

  @NonNull
  public final TableLayout documentsTable;

  @NonNull
  public final Button patientActivate;

  @NonNull
  public final Button patientAddAttachments;

  @NonNull
  public final PMDCircleButton patientAddToPmd;

  /**
   * Although the name suggests a list, this is bound as a plain TextView. The scrolling list is
   * the RecyclerView field below, which is looked up under its own id.
   */
  @NonNull
  public final TextView patientAttachmentsHeader;

  @NonNull
  public final TextView patientAttachmentsListView;

  /**
   * The only RecyclerView in the binding. Nothing here sets an adapter or a layout manager on it,
   * so it shows no items until a caller supplies them.
   */
  @NonNull
  public final RecyclerView patientAttachmentsListviewRecyclerView;

  @NonNull
  public final TextView patientAttachmentsSomeMissingText;

  @NonNull
  public final Button patientButtonAdmitDate;

  @NonNull
  public final Button patientButtonDischargeDate;

  @NonNull
  public final Button patientButtonLocation;

  @NonNull
  public final ImageButton patientButtonMoveToCensus;

  @NonNull
  public final Button patientButtonOwning;

  @NonNull
  public final Button patientButtonPcp;

  @NonNull
  public final Button patientButtonRounding;

  @NonNull
  public final LinearLayout patientCellPhoneRow;

  @NonNull
  public final LinearLayout patientChatButtons;

  /**
   * Typed as a plain View, so only View methods such as setVisibility are available without a
   * cast.
   */
  @NonNull
  public final View patientChatButtonsSpacer;

  @NonNull
  public final LinearLayout patientChatsGroup;

  /**
   * Typed with the app's own ConversationListView class, so the view inflated for this id must be
   * that class or a subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final ConversationListView patientConversationList;

  /**
   * Typed as MaterialButton rather than Button, unlike the other buttons, so its material-specific
   * setters can be called without a cast.
   */
  @NonNull
  public final MaterialButton patientCreateVisit;

  @NonNull
  public final Button patientDeactivate;

  @NonNull
  public final Button patientInactiveMoreCommands;

  @NonNull
  public final LinearLayout patientInvitePending;

  /**
   * One of several fields typed PMDCircleButton. As with every typed field, the view inflated for
   * its id must be that class or a subclass for bind to succeed.
   */
  @NonNull
  public final PMDCircleButton patientMaapButton;

  @NonNull
  public final LinearLayout patientMaapButtonContainer;

  @NonNull
  public final PMDCircleButton patientMwpButton;

  @NonNull
  public final PMDCircleButton patientResendInviteButton;

  @NonNull
  public final Button patientSave;

  @NonNull
  public final LinearLayout patientSaveContainer;

  @NonNull
  public final Button patientScreenCareCoordinatorButton;

  @NonNull
  public final TextView patientScreenCareCoordinatorLabel;

  @NonNull
  public final LinearLayout patientScreenCareTeamRow;

  @NonNull
  public final LinearLayout patientScreenCareTeamSection;

  /**
   * The Mrn, Room and Ssn value fields are the only EditText fields in the binding. Their text is
   * read from and written to these views directly.
   */
  @NonNull
  public final EditText patientScreenMrnEditTextValue;

  @NonNull
  public final TextView patientScreenMrnLabel;

  @NonNull
  public final LinearLayout patientScreenMrnRow;

  @NonNull
  public final LinearLayout patientScreenMrnSection;

  @NonNull
  public final EditText patientScreenRoomEditTextValue;

  @NonNull
  public final LinearLayout patientScreenRoundingRow;

  @NonNull
  public final EditText patientScreenSsnEditTextValue;

  @NonNull
  public final LinearLayout patientScreenSsnRow;

  @NonNull
  public final TextView patientScreenTitle;

  /**
   * Held as a ScrollView, so a caller can scroll the patient content, for example with scrollTo,
   * without a cast.
   */
  @NonNull
  public final ScrollView patientScrollView;

  @NonNull
  public final LinearLayout patientSectionActiveInfo;

  /**
   * Both this section and the move-to-census section are bound as TableLayout, as is
   * documentsTable, not as single rows or text views.
   */
  @NonNull
  public final TableLayout patientSectionDischargeDate;

  @NonNull
  public final TextView patientSectionHeaderVisitHx;

  @NonNull
  public final TableLayout patientSectionMoveToCensus;

  @NonNull
  public final TextView patientSectionMoveToCensusActivationText;

  @NonNull
  public final TextView patientSectionMoveToCensusText;

  @NonNull
  public final PMDCircleButton patientVideoCallButton;

  /**
   * Typed LinearLayout rather than a RecyclerView or ListView, so anything shown under it is a
   * direct child view of this layout.
   */
  @NonNull
  public final LinearLayout patientVisitHxList;

  @NonNull
  public final TextView patientVisitHxPlaceholder;

  @NonNull
  public final TextView patientVisitHxTooManyVisits;

  @NonNull
  public final PMDCircleButton patientVoiceCallButton;

  /**
   * progressBar and progressLoader come from two different ids, so they are two distinct views.
   * Changing the visibility of one leaves the other unchanged.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressLoader;

  @NonNull
  public final LinearLayout topControlBar;

  @NonNull
  public final LinearLayout topControlBarOutsideContainer;

  /**
   * Looked up under the patient root like every other field, by the id view_pmdCircleButton_text,
   * and typed AppCompatTextView rather than TextView.
   */
  @NonNull
  public final AppCompatTextView viewPmdCircleButtonText;

  private PatientBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout bottomControlBar,
      @NonNull Button contactPatientCellPhone, @NonNull LinearLayout demographicsBarContainer,
      @NonNull LinearLayout demographicsBarScrollableContainer,
      @NonNull TableLayout documentsTable, @NonNull Button patientActivate,
      @NonNull Button patientAddAttachments, @NonNull PMDCircleButton patientAddToPmd,
      @NonNull TextView patientAttachmentsHeader, @NonNull TextView patientAttachmentsListView,
      @NonNull RecyclerView patientAttachmentsListviewRecyclerView,
      @NonNull TextView patientAttachmentsSomeMissingText,
      @NonNull Button patientButtonAdmitDate, @NonNull Button patientButtonDischargeDate,
      @NonNull Button patientButtonLocation, @NonNull ImageButton patientButtonMoveToCensus,
      @NonNull Button patientButtonOwning, @NonNull Button patientButtonPcp,
      @NonNull Button patientButtonRounding, @NonNull LinearLayout patientCellPhoneRow,
      @NonNull LinearLayout patientChatButtons, @NonNull View patientChatButtonsSpacer,
      @NonNull LinearLayout patientChatsGroup,
      @NonNull ConversationListView patientConversationList,
      @NonNull MaterialButton patientCreateVisit, @NonNull Button patientDeactivate,
      @NonNull Button patientInactiveMoreCommands, @NonNull LinearLayout patientInvitePending,
      @NonNull PMDCircleButton patientMaapButton, @NonNull LinearLayout patientMaapButtonContainer,
      @NonNull PMDCircleButton patientMwpButton,
      @NonNull PMDCircleButton patientResendInviteButton, @NonNull Button patientSave,
      @NonNull LinearLayout patientSaveContainer,
      @NonNull Button patientScreenCareCoordinatorButton,
      @NonNull TextView patientScreenCareCoordinatorLabel,
      @NonNull LinearLayout patientScreenCareTeamRow,
      @NonNull LinearLayout patientScreenCareTeamSection,
      @NonNull EditText patientScreenMrnEditTextValue, @NonNull TextView patientScreenMrnLabel,
      @NonNull LinearLayout patientScreenMrnRow, @NonNull LinearLayout patientScreenMrnSection,
      @NonNull EditText patientScreenRoomEditTextValue,
      @NonNull LinearLayout patientScreenRoundingRow,
      @NonNull EditText patientScreenSsnEditTextValue, @NonNull LinearLayout patientScreenSsnRow,
      @NonNull TextView patientScreenTitle, @NonNull ScrollView patientScrollView,
      @NonNull LinearLayout patientSectionActiveInfo,
      @NonNull TableLayout patientSectionDischargeDate,
      @NonNull TextView patientSectionHeaderVisitHx,
      @NonNull TableLayout patientSectionMoveToCensus,
      @NonNull TextView patientSectionMoveToCensusActivationText,
      @NonNull TextView patientSectionMoveToCensusText,
      @NonNull PMDCircleButton patientVideoCallButton, @NonNull LinearLayout patientVisitHxList,
      @NonNull TextView patientVisitHxPlaceholder, @NonNull TextView patientVisitHxTooManyVisits,
      @NonNull PMDCircleButton patientVoiceCallButton, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressLoader, @NonNull LinearLayout topControlBar,
      @NonNull LinearLayout topControlBarOutsideContainer,
      @NonNull AppCompatTextView viewPmdCircleButtonText) {
    // These are plain reference stores. No view is copied or moved, so each field is the very
    // object that sits in the inflated tree.
    this.rootView = rootView;
    this.bottomControlBar = bottomControlBar;
    this.contactPatientCellPhone = contactPatientCellPhone;
    this.demographicsBarContainer = demographicsBarContainer;
    this.demographicsBarScrollableContainer = demographicsBarScrollableContainer;
    this.documentsTable = documentsTable;
    this.patientActivate = patientActivate;
    this.patientAddAttachments = patientAddAttachments;
    this.patientAddToPmd = patientAddToPmd;
    this.patientAttachmentsHeader = patientAttachmentsHeader;
    this.patientAttachmentsListView = patientAttachmentsListView;
    this.patientAttachmentsListviewRecyclerView = patientAttachmentsListviewRecyclerView;
    this.patientAttachmentsSomeMissingText = patientAttachmentsSomeMissingText;
    this.patientButtonAdmitDate = patientButtonAdmitDate;
    this.patientButtonDischargeDate = patientButtonDischargeDate;
    this.patientButtonLocation = patientButtonLocation;
    this.patientButtonMoveToCensus = patientButtonMoveToCensus;
    this.patientButtonOwning = patientButtonOwning;
    this.patientButtonPcp = patientButtonPcp;
    this.patientButtonRounding = patientButtonRounding;
    this.patientCellPhoneRow = patientCellPhoneRow;
    this.patientChatButtons = patientChatButtons;
    this.patientChatButtonsSpacer = patientChatButtonsSpacer;
    this.patientChatsGroup = patientChatsGroup;
    this.patientConversationList = patientConversationList;
    this.patientCreateVisit = patientCreateVisit;
    this.patientDeactivate = patientDeactivate;
    this.patientInactiveMoreCommands = patientInactiveMoreCommands;
    this.patientInvitePending = patientInvitePending;
    this.patientMaapButton = patientMaapButton;
    this.patientMaapButtonContainer = patientMaapButtonContainer;
    this.patientMwpButton = patientMwpButton;
    this.patientResendInviteButton = patientResendInviteButton;
    this.patientSave = patientSave;
    this.patientSaveContainer = patientSaveContainer;
    this.patientScreenCareCoordinatorButton = patientScreenCareCoordinatorButton;
    this.patientScreenCareCoordinatorLabel = patientScreenCareCoordinatorLabel;
    this.patientScreenCareTeamRow = patientScreenCareTeamRow;
    this.patientScreenCareTeamSection = patientScreenCareTeamSection;
    this.patientScreenMrnEditTextValue = patientScreenMrnEditTextValue;
    this.patientScreenMrnLabel = patientScreenMrnLabel;
    this.patientScreenMrnRow = patientScreenMrnRow;
    this.patientScreenMrnSection = patientScreenMrnSection;
    this.patientScreenRoomEditTextValue = patientScreenRoomEditTextValue;
    this.patientScreenRoundingRow = patientScreenRoundingRow;
    this.patientScreenSsnEditTextValue = patientScreenSsnEditTextValue;
    this.patientScreenSsnRow = patientScreenSsnRow;
    this.patientScreenTitle = patientScreenTitle;
    this.patientScrollView = patientScrollView;
    this.patientSectionActiveInfo = patientSectionActiveInfo;
    this.patientSectionDischargeDate = patientSectionDischargeDate;
    this.patientSectionHeaderVisitHx = patientSectionHeaderVisitHx;
    this.patientSectionMoveToCensus = patientSectionMoveToCensus;
    this.patientSectionMoveToCensusActivationText = patientSectionMoveToCensusActivationText;
    this.patientSectionMoveToCensusText = patientSectionMoveToCensusText;
    this.patientVideoCallButton = patientVideoCallButton;
    this.patientVisitHxList = patientVisitHxList;
    this.patientVisitHxPlaceholder = patientVisitHxPlaceholder;
    this.patientVisitHxTooManyVisits = patientVisitHxTooManyVisits;
    this.patientVoiceCallButton = patientVoiceCallButton;
    this.progressBar = progressBar;
    this.progressLoader = progressLoader;
    this.topControlBar = topControlBar;
    this.topControlBarOutsideContainer = topControlBarOutsideContainer;
    this.viewPmdCircleButtonText = viewPmdCircleButtonText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach. The layout_ attributes on the
    // root are therefore not turned into layout params, and the caller must add the root to a
    // container for it to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attach set to false and adds the root itself afterwards. This way bind
    // receives the layout's own root; inflating with attach true would return the parent instead.
    // Passing parent even when not attaching still lets the inflater build layout params for that
    // parent type.
    View root = inflater.inflate(R.layout.patient, parent, false);
    // When attachToParent is true, parent must not be null, because it is dereferenced on the next
    // line. When it is false, a null parent is accepted.
    if (attachToParent) {
      // The root is added before bind runs, so if bind throws, the root stays attached to the
      // parent.
      parent.addView(root);
    }
    // Both inflate overloads end here, so they throw the same missing-view exception as a direct
    // call to bind.
    return bind(root);
  }

  /**
   * Precondition: rootView is the root of a patient layout, a RelativeLayout that contains all 64
   * ids looked up below. The lookups stop at the first null, and the block only returns or breaks,
   * so nothing is built unless every view was found. Example: if both patient_save and
   * progress_loader are absent, lookups 1 to 32 succeed, lookup 33 returns null and breaks, and
   * progress_loader, lookup 61, is never tried.
   */
  @NonNull
  public static PatientBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported after the block.
    int id;
    // A labeled block, not a loop. break missingId jumps past the closing brace to the error code,
    // and the block's last statement is a return, so control never falls out of its end.
    missingId: {
      // This first assignment gives id a definite value before any break can happen, which the
      // compiler requires because id is read after the block. id is declared outside the block so
      // it stays in scope there.
      id = R.id.bottom_control_bar;
      // The declared type of the local fixes the generic return type. A view of another class
      // under this id throws ClassCastException at this assignment instead of yielding null. The
      // same holds for every typed lookup below.
      LinearLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.contact_patient_cell_phone;
      Button contactPatientCellPhone = ViewBindings.findChildViewById(rootView, id);
      if (contactPatientCellPhone == null) {
        break missingId;
      }

      id = R.id.demographics_bar_container;
      LinearLayout demographicsBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (demographicsBarContainer == null) {
        break missingId;
      }

      id = R.id.demographics_bar_scrollable_container;
      LinearLayout demographicsBarScrollableContainer = ViewBindings.findChildViewById(rootView, id);
      if (demographicsBarScrollableContainer == null) {
        break missingId;
      }

      id = R.id.documents_table;
      TableLayout documentsTable = ViewBindings.findChildViewById(rootView, id);
      if (documentsTable == null) {
        break missingId;
      }

      id = R.id.patient_activate;
      Button patientActivate = ViewBindings.findChildViewById(rootView, id);
      if (patientActivate == null) {
        break missingId;
      }

      id = R.id.patient_add_attachments;
      Button patientAddAttachments = ViewBindings.findChildViewById(rootView, id);
      if (patientAddAttachments == null) {
        break missingId;
      }

      id = R.id.patient_addToPmd;
      PMDCircleButton patientAddToPmd = ViewBindings.findChildViewById(rootView, id);
      if (patientAddToPmd == null) {
        break missingId;
      }

      id = R.id.patient_attachments_header;
      TextView patientAttachmentsHeader = ViewBindings.findChildViewById(rootView, id);
      if (patientAttachmentsHeader == null) {
        break missingId;
      }

      // This id is read as a TextView, and the next lookup reads the RecyclerView under a separate
      // id. Both views must exist for the bind to pass.
      id = R.id.patient_attachments_list_view;
      TextView patientAttachmentsListView = ViewBindings.findChildViewById(rootView, id);
      if (patientAttachmentsListView == null) {
        break missingId;
      }

      id = R.id.patient_attachments_listview_recycler_view;
      RecyclerView patientAttachmentsListviewRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (patientAttachmentsListviewRecyclerView == null) {
        break missingId;
      }

      id = R.id.patient_attachments_some_missing_text;
      TextView patientAttachmentsSomeMissingText = ViewBindings.findChildViewById(rootView, id);
      if (patientAttachmentsSomeMissingText == null) {
        break missingId;
      }

      id = R.id.patient_button_admit_date;
      Button patientButtonAdmitDate = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonAdmitDate == null) {
        break missingId;
      }

      id = R.id.patient_button_discharge_date;
      Button patientButtonDischargeDate = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonDischargeDate == null) {
        break missingId;
      }

      id = R.id.patient_button_location;
      Button patientButtonLocation = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonLocation == null) {
        break missingId;
      }

      id = R.id.patient_button_move_to_census;
      ImageButton patientButtonMoveToCensus = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonMoveToCensus == null) {
        break missingId;
      }

      id = R.id.patient_button_owning;
      Button patientButtonOwning = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonOwning == null) {
        break missingId;
      }

      id = R.id.patient_button_pcp;
      Button patientButtonPcp = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonPcp == null) {
        break missingId;
      }

      id = R.id.patient_button_rounding;
      Button patientButtonRounding = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonRounding == null) {
        break missingId;
      }

      id = R.id.patient_cellPhoneRow;
      LinearLayout patientCellPhoneRow = ViewBindings.findChildViewById(rootView, id);
      if (patientCellPhoneRow == null) {
        break missingId;
      }

      id = R.id.patient_chatButtons;
      LinearLayout patientChatButtons = ViewBindings.findChildViewById(rootView, id);
      if (patientChatButtons == null) {
        break missingId;
      }

      // Read as a plain View, so a widget of any class under this id passes the type check. Only
      // its absence can fail this step.
      id = R.id.patient_chatButtonsSpacer;
      View patientChatButtonsSpacer = ViewBindings.findChildViewById(rootView, id);
      if (patientChatButtonsSpacer == null) {
        break missingId;
      }

      id = R.id.patient_chatsGroup;
      LinearLayout patientChatsGroup = ViewBindings.findChildViewById(rootView, id);
      if (patientChatsGroup == null) {
        break missingId;
      }

      // Unlike the framework widgets around it, this type comes from the app itself. The layout
      // must declare this class, or a subclass, for this id.
      id = R.id.patient_conversation_list;
      ConversationListView patientConversationList = ViewBindings.findChildViewById(rootView, id);
      if (patientConversationList == null) {
        break missingId;
      }

      id = R.id.patient_create_visit;
      MaterialButton patientCreateVisit = ViewBindings.findChildViewById(rootView, id);
      if (patientCreateVisit == null) {
        break missingId;
      }

      id = R.id.patient_deactivate;
      Button patientDeactivate = ViewBindings.findChildViewById(rootView, id);
      if (patientDeactivate == null) {
        break missingId;
      }

      id = R.id.patient_inactive_more_commands;
      Button patientInactiveMoreCommands = ViewBindings.findChildViewById(rootView, id);
      if (patientInactiveMoreCommands == null) {
        break missingId;
      }

      id = R.id.patient_invitePending;
      LinearLayout patientInvitePending = ViewBindings.findChildViewById(rootView, id);
      if (patientInvitePending == null) {
        break missingId;
      }

      id = R.id.patient_maapButton;
      PMDCircleButton patientMaapButton = ViewBindings.findChildViewById(rootView, id);
      if (patientMaapButton == null) {
        break missingId;
      }

      id = R.id.patient_maapButton_container;
      LinearLayout patientMaapButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (patientMaapButtonContainer == null) {
        break missingId;
      }

      id = R.id.patient_mwpButton;
      PMDCircleButton patientMwpButton = ViewBindings.findChildViewById(rootView, id);
      if (patientMwpButton == null) {
        break missingId;
      }

      id = R.id.patient_resendInviteButton;
      PMDCircleButton patientResendInviteButton = ViewBindings.findChildViewById(rootView, id);
      if (patientResendInviteButton == null) {
        break missingId;
      }

      // patient_save is lookup 33 of 64. If it is missing, id holds R.id.patient_save at the
      // break, and the message names that id whatever else is missing later in the list.
      id = R.id.patient_save;
      Button patientSave = ViewBindings.findChildViewById(rootView, id);
      if (patientSave == null) {
        break missingId;
      }

      id = R.id.patient_save_container;
      LinearLayout patientSaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (patientSaveContainer == null) {
        break missingId;
      }

      id = R.id.patient_screen_care_coordinator_button;
      Button patientScreenCareCoordinatorButton = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenCareCoordinatorButton == null) {
        break missingId;
      }

      id = R.id.patient_screen_care_coordinator_label;
      TextView patientScreenCareCoordinatorLabel = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenCareCoordinatorLabel == null) {
        break missingId;
      }

      id = R.id.patient_screen_care_team_row;
      LinearLayout patientScreenCareTeamRow = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenCareTeamRow == null) {
        break missingId;
      }

      id = R.id.patient_screen_care_team_section;
      LinearLayout patientScreenCareTeamSection = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenCareTeamSection == null) {
        break missingId;
      }

      // First of the three EditText lookups, Mrn here, then Room and Ssn. A TextView under any of
      // these ids would fail the type check, because TextView is not a subclass of EditText.
      id = R.id.patient_screen_mrn_edit_text_value;
      EditText patientScreenMrnEditTextValue = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenMrnEditTextValue == null) {
        break missingId;
      }

      id = R.id.patient_screen_mrn_label;
      TextView patientScreenMrnLabel = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenMrnLabel == null) {
        break missingId;
      }

      id = R.id.patient_screen_mrn_row;
      LinearLayout patientScreenMrnRow = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenMrnRow == null) {
        break missingId;
      }

      id = R.id.patient_screen_mrn_section;
      LinearLayout patientScreenMrnSection = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenMrnSection == null) {
        break missingId;
      }

      id = R.id.patient_screen_room_edit_text_value;
      EditText patientScreenRoomEditTextValue = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenRoomEditTextValue == null) {
        break missingId;
      }

      id = R.id.patient_screen_rounding_row;
      LinearLayout patientScreenRoundingRow = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenRoundingRow == null) {
        break missingId;
      }

      id = R.id.patient_screen_ssn_edit_text_value;
      EditText patientScreenSsnEditTextValue = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenSsnEditTextValue == null) {
        break missingId;
      }

      id = R.id.patient_screen_ssn_row;
      LinearLayout patientScreenSsnRow = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenSsnRow == null) {
        break missingId;
      }

      id = R.id.patient_screen_title;
      TextView patientScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (patientScreenTitle == null) {
        break missingId;
      }

      id = R.id.patient_scroll_view;
      ScrollView patientScrollView = ViewBindings.findChildViewById(rootView, id);
      if (patientScrollView == null) {
        break missingId;
      }

      id = R.id.patient_section_active_info;
      LinearLayout patientSectionActiveInfo = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionActiveInfo == null) {
        break missingId;
      }

      id = R.id.patient_section_discharge_date;
      TableLayout patientSectionDischargeDate = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionDischargeDate == null) {
        break missingId;
      }

      id = R.id.patient_section_header_visit_hx;
      TextView patientSectionHeaderVisitHx = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionHeaderVisitHx == null) {
        break missingId;
      }

      id = R.id.patient_section_move_to_census;
      TableLayout patientSectionMoveToCensus = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionMoveToCensus == null) {
        break missingId;
      }

      id = R.id.patient_section_move_to_census_activation_text;
      TextView patientSectionMoveToCensusActivationText = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionMoveToCensusActivationText == null) {
        break missingId;
      }

      id = R.id.patient_section_move_to_census_text;
      TextView patientSectionMoveToCensusText = ViewBindings.findChildViewById(rootView, id);
      if (patientSectionMoveToCensusText == null) {
        break missingId;
      }

      id = R.id.patient_videoCallButton;
      PMDCircleButton patientVideoCallButton = ViewBindings.findChildViewById(rootView, id);
      if (patientVideoCallButton == null) {
        break missingId;
      }

      id = R.id.patient_visit_hx_list;
      LinearLayout patientVisitHxList = ViewBindings.findChildViewById(rootView, id);
      if (patientVisitHxList == null) {
        break missingId;
      }

      id = R.id.patient_visit_hx_placeholder;
      TextView patientVisitHxPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (patientVisitHxPlaceholder == null) {
        break missingId;
      }

      id = R.id.patient_visit_hx_too_many_visits;
      TextView patientVisitHxTooManyVisits = ViewBindings.findChildViewById(rootView, id);
      if (patientVisitHxTooManyVisits == null) {
        break missingId;
      }

      id = R.id.patient_voiceCallButton;
      PMDCircleButton patientVoiceCallButton = ViewBindings.findChildViewById(rootView, id);
      if (patientVoiceCallButton == null) {
        break missingId;
      }

      // This id is spelled progressBar in camel case, while the next is progress_loader. R field
      // names follow the XML ids exactly as written, so each spelling has to match its layout
      // entry.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_loader;
      ProgressBar progressLoader = ViewBindings.findChildViewById(rootView, id);
      if (progressLoader == null) {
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

      // Last of the 64 lookups. Only once it succeeds are all locals known to be non-null, and the
      // constructor is reached.
      id = R.id.view_pmdCircleButton_text;
      AppCompatTextView viewPmdCircleButtonText = ViewBindings.findChildViewById(rootView, id);
      if (viewPmdCircleButtonText == null) {
        break missingId;
      }

      // The cast runs only after every lookup has passed. A root that is not a RelativeLayout
      // therefore fails with ClassCastException, not with the missing-view error. The argument
      // order mirrors the constructor's parameter list.
      return new PatientBinding((RelativeLayout) rootView, bottomControlBar, contactPatientCellPhone,
          demographicsBarContainer, demographicsBarScrollableContainer, documentsTable,
          patientActivate, patientAddAttachments, patientAddToPmd, patientAttachmentsHeader,
          patientAttachmentsListView, patientAttachmentsListviewRecyclerView,
          patientAttachmentsSomeMissingText, patientButtonAdmitDate, patientButtonDischargeDate,
          patientButtonLocation, patientButtonMoveToCensus, patientButtonOwning, patientButtonPcp,
          patientButtonRounding, patientCellPhoneRow, patientChatButtons, patientChatButtonsSpacer,
          patientChatsGroup, patientConversationList, patientCreateVisit, patientDeactivate,
          patientInactiveMoreCommands, patientInvitePending, patientMaapButton,
          patientMaapButtonContainer, patientMwpButton, patientResendInviteButton, patientSave,
          patientSaveContainer, patientScreenCareCoordinatorButton,
          patientScreenCareCoordinatorLabel, patientScreenCareTeamRow,
          patientScreenCareTeamSection, patientScreenMrnEditTextValue, patientScreenMrnLabel,
          patientScreenMrnRow, patientScreenMrnSection, patientScreenRoomEditTextValue,
          patientScreenRoundingRow, patientScreenSsnEditTextValue, patientScreenSsnRow,
          patientScreenTitle, patientScrollView, patientSectionActiveInfo,
          patientSectionDischargeDate, patientSectionHeaderVisitHx, patientSectionMoveToCensus,
          patientSectionMoveToCensusActivationText, patientSectionMoveToCensusText,
          patientVideoCallButton, patientVisitHxList, patientVisitHxPlaceholder,
          patientVisitHxTooManyVisits, patientVoiceCallButton, progressBar, progressLoader,
          topControlBar, topControlBarOutsideContainer, viewPmdCircleButtonText);
    }
    // Reached only through a break, so id still holds the first id, in lookup order, whose view
    // was absent. Later missing ids are not reported, so reordering the lookups changes which one
    // an error names. getResourceName gives the full "package:type/entry" form, for example
    // "com.fenrolio.android:id/patient_save".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and of both inflate methods are not
    // forced to catch it or declare it. The binding is never partly built when this is thrown.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
