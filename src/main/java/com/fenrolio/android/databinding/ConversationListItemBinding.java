/*
 * Binds the conversation_list_item layout, a FrameLayout root with seventeen required descendants,
 * to final fields for one list row. The descendants are six LinearLayout bars and containers and
 * eleven TextViews. inflate creates the view tree and passes its root to bind, and bind can also
 * be called directly on a root inflated elsewhere. bind looks up each view in a fixed order and
 * throws a NullPointerException naming the first one missing. It builds the binding only after
 * every lookup succeeds, so each field of a returned binding holds a view.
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

public final class ConversationListItemBinding implements ViewBinding {
  /**
   * This is the row's root, and it is the only view obtained by casting instead of by id lookup.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field refers to a view in the live row, so text or visibility set through a field
   * changes the displayed row.
   */
  @NonNull
  public final TextView conversationAboutPatient;

  @NonNull
  public final LinearLayout conversationAboutPatientBar;

  @NonNull
  public final LinearLayout conversationAttachmentFilenamesContainer;

  @NonNull
  public final TextView conversationAttachmentStatus;

  @NonNull
  public final TextView conversationDeleteArchive;

  @NonNull
  public final LinearLayout conversationDetailBar;

  @NonNull
  public final TextView conversationHiddenField;

  @NonNull
  public final TextView conversationHowMatched;

  @NonNull
  public final TextView conversationIsDraft;

  @NonNull
  public final TextView conversationLatestDatestamp;

  /**
   * Found by the id conversation_layout, which ConversationLoadingListItemBinding also uses; each
   * binding searches only under its own root, so the shared id does not mix the two layouts.
   */
  @NonNull
  public final LinearLayout conversationLayout;

  @NonNull
  public final TextView conversationParticipantsDisplay;

  @NonNull
  public final TextView conversationPreviewText;

  @NonNull
  public final LinearLayout conversationSwipable;

  @NonNull
  public final LinearLayout conversationTitleBar;

  @NonNull
  public final TextView conversationUnreadCount;

  @NonNull
  public final TextView patientConversationType;

  /**
   * Private, so instances come only from bind, after all seventeen lookups have succeeded.
   */
  private ConversationListItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView conversationAboutPatient,
      @NonNull LinearLayout conversationAboutPatientBar,
      @NonNull LinearLayout conversationAttachmentFilenamesContainer,
      @NonNull TextView conversationAttachmentStatus, @NonNull TextView conversationDeleteArchive,
      @NonNull LinearLayout conversationDetailBar, @NonNull TextView conversationHiddenField,
      @NonNull TextView conversationHowMatched, @NonNull TextView conversationIsDraft,
      @NonNull TextView conversationLatestDatestamp, @NonNull LinearLayout conversationLayout,
      @NonNull TextView conversationParticipantsDisplay, @NonNull TextView conversationPreviewText,
      @NonNull LinearLayout conversationSwipable, @NonNull LinearLayout conversationTitleBar,
      @NonNull TextView conversationUnreadCount, @NonNull TextView patientConversationType) {
    this.rootView = rootView;
    this.conversationAboutPatient = conversationAboutPatient;
    this.conversationAboutPatientBar = conversationAboutPatientBar;
    this.conversationAttachmentFilenamesContainer = conversationAttachmentFilenamesContainer;
    this.conversationAttachmentStatus = conversationAttachmentStatus;
    this.conversationDeleteArchive = conversationDeleteArchive;
    this.conversationDetailBar = conversationDetailBar;
    this.conversationHiddenField = conversationHiddenField;
    this.conversationHowMatched = conversationHowMatched;
    this.conversationIsDraft = conversationIsDraft;
    this.conversationLatestDatestamp = conversationLatestDatestamp;
    this.conversationLayout = conversationLayout;
    this.conversationParticipantsDisplay = conversationParticipantsDisplay;
    this.conversationPreviewText = conversationPreviewText;
    this.conversationSwipable = conversationSwipable;
    this.conversationTitleBar = conversationTitleBar;
    this.conversationUnreadCount = conversationUnreadCount;
    this.patientConversationType = patientConversationType;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that was passed to bind, with its narrower type.
    return rootView;
  }

  @NonNull
  public static ConversationListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no parent supplies layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so root is the row's own FrameLayout, which bind casts;
    // passing true would make inflate return the parent instead.
    View root = inflater.inflate(R.layout.conversation_list_item, parent, false);
    // When attachToParent is true, the parent must be non-null, because the row is added to it
    // with addView after inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationListItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The labeled block is the single exit for failures: every break skips the rest of the lookups
    // and the return, and control lands on the error code after the block.
    missingId: {
      id = R.id.conversation_about_patient;
      // findChildViewById returns null, and does not throw, when nothing under rootView has this
      // id; each null check below depends on that.
      TextView conversationAboutPatient = ViewBindings.findChildViewById(rootView, id);
      if (conversationAboutPatient == null) {
        break missingId;
      }

      id = R.id.conversation_about_patient_bar;
      LinearLayout conversationAboutPatientBar = ViewBindings.findChildViewById(rootView, id);
      if (conversationAboutPatientBar == null) {
        break missingId;
      }

      id = R.id.conversation_attachment_filenames_container;
      LinearLayout conversationAttachmentFilenamesContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationAttachmentFilenamesContainer == null) {
        break missingId;
      }

      id = R.id.conversation_attachment_status;
      TextView conversationAttachmentStatus = ViewBindings.findChildViewById(rootView, id);
      if (conversationAttachmentStatus == null) {
        break missingId;
      }

      id = R.id.conversation_delete_archive;
      TextView conversationDeleteArchive = ViewBindings.findChildViewById(rootView, id);
      if (conversationDeleteArchive == null) {
        break missingId;
      }

      id = R.id.conversation_detail_bar;
      LinearLayout conversationDetailBar = ViewBindings.findChildViewById(rootView, id);
      if (conversationDetailBar == null) {
        break missingId;
      }

      id = R.id.conversation_hidden_field;
      TextView conversationHiddenField = ViewBindings.findChildViewById(rootView, id);
      if (conversationHiddenField == null) {
        break missingId;
      }

      id = R.id.conversation_how_matched;
      TextView conversationHowMatched = ViewBindings.findChildViewById(rootView, id);
      if (conversationHowMatched == null) {
        break missingId;
      }

      id = R.id.conversation_is_draft;
      TextView conversationIsDraft = ViewBindings.findChildViewById(rootView, id);
      if (conversationIsDraft == null) {
        break missingId;
      }

      id = R.id.conversation_latest_datestamp;
      TextView conversationLatestDatestamp = ViewBindings.findChildViewById(rootView, id);
      if (conversationLatestDatestamp == null) {
        break missingId;
      }

      id = R.id.conversation_layout;
      LinearLayout conversationLayout = ViewBindings.findChildViewById(rootView, id);
      if (conversationLayout == null) {
        break missingId;
      }

      id = R.id.conversation_participants_display;
      TextView conversationParticipantsDisplay = ViewBindings.findChildViewById(rootView, id);
      if (conversationParticipantsDisplay == null) {
        break missingId;
      }

      id = R.id.conversation_preview_text;
      TextView conversationPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (conversationPreviewText == null) {
        break missingId;
      }

      id = R.id.conversation_swipable;
      LinearLayout conversationSwipable = ViewBindings.findChildViewById(rootView, id);
      if (conversationSwipable == null) {
        break missingId;
      }

      id = R.id.conversation_title_bar;
      LinearLayout conversationTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (conversationTitleBar == null) {
        break missingId;
      }

      id = R.id.conversation_unread_count;
      TextView conversationUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (conversationUnreadCount == null) {
        break missingId;
      }

      id = R.id.patient_conversation_type;
      TextView patientConversationType = ViewBindings.findChildViewById(rootView, id);
      if (patientConversationType == null) {
        break missingId;
      }

      // The root cast runs only after every lookup succeeds, so a root that has all the children
      // but is not a FrameLayout fails with ClassCastException and not with the missing-view
      // error.
      return new ConversationListItemBinding((FrameLayout) rootView, conversationAboutPatient,
          conversationAboutPatientBar, conversationAttachmentFilenamesContainer,
          conversationAttachmentStatus, conversationDeleteArchive, conversationDetailBar,
          conversationHiddenField, conversationHowMatched, conversationIsDraft,
          conversationLatestDatestamp, conversationLayout, conversationParticipantsDisplay,
          conversationPreviewText, conversationSwipable, conversationTitleBar,
          conversationUnreadCount, patientConversationType);
    }
    // getResourceName returns the "package:type/entry" form, for example
    // "com.fenrolio.android:id/conversation_layout". An id with no resource entry makes this call
    // throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: a layout missing only conversation_hidden_field passes the first six lookups and
    // breaks at the seventh, so the message ends with that entry's full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
