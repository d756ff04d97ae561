/*
 * Binds the views of the visit_list_item layout to typed fields, so callers reach each child
 * without their own lookups. Callers either inflate the layout through one of the two inflate
 * methods or pass an already inflated root to bind. Both paths end in bind, which looks up all
 * fifteen child ids in a fixed order and builds an instance only when every one is found. The
 * fields are final and set once in the private constructor, so each instance holds a complete set
 * of views for a single root.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class VisitListItemBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView visitAttachmentPaperclip;

  @NonNull
  public final TableRow visitCensusGroupDisplay;

  @NonNull
  public final TextView visitCensusGroups;

  @NonNull
  public final TextView visitDate;

  @NonNull
  public final TextView visitHiddenField;

  @NonNull
  public final TextView visitHxAttachments;

  @NonNull
  public final LinearLayout visitHxAttachmentsHolder;

  @NonNull
  public final TextView visitHxCharges;

  @NonNull
  public final TextView visitHxDiagnoses;

  @NonNull
  public final View visitHxDivider;

  @NonNull
  public final TextView visitHxFeedback;

  @NonNull
  public final TableRow visitHxFeedbackDisplay;

  @NonNull
  public final TextView visitHxMessage;

  @NonNull
  public final TableRow visitHxMessageDisplay;

  @NonNull
  public final TextView visitPatientName;

  /**
   * Private, so bind is the only way to get an instance, and every instance has passed all fifteen
   * null checks.
   */
  private VisitListItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView visitAttachmentPaperclip, @NonNull TableRow visitCensusGroupDisplay,
      @NonNull TextView visitCensusGroups, @NonNull TextView visitDate,
      @NonNull TextView visitHiddenField, @NonNull TextView visitHxAttachments,
      @NonNull LinearLayout visitHxAttachmentsHolder, @NonNull TextView visitHxCharges,
      @NonNull TextView visitHxDiagnoses, @NonNull View visitHxDivider,
      @NonNull TextView visitHxFeedback, @NonNull TableRow visitHxFeedbackDisplay,
      @NonNull TextView visitHxMessage, @NonNull TableRow visitHxMessageDisplay,
      @NonNull TextView visitPatientName) {
    this.rootView = rootView;
    this.visitAttachmentPaperclip = visitAttachmentPaperclip;
    this.visitCensusGroupDisplay = visitCensusGroupDisplay;
    this.visitCensusGroups = visitCensusGroups;
    this.visitDate = visitDate;
    this.visitHiddenField = visitHiddenField;
    this.visitHxAttachments = visitHxAttachments;
    this.visitHxAttachmentsHolder = visitHxAttachmentsHolder;
    this.visitHxCharges = visitHxCharges;
    this.visitHxDiagnoses = visitHxDiagnoses;
    this.visitHxDivider = visitHxDivider;
    this.visitHxFeedback = visitHxFeedback;
    this.visitHxFeedbackDisplay = visitHxFeedbackDisplay;
    this.visitHxMessage = visitHxMessage;
    this.visitHxMessageDisplay = visitHxMessageDisplay;
    this.visitPatientName = visitPatientName;
  }

  /**
   * Returns the root given to bind, typed as LinearLayout rather than View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from any container.
   */
  @NonNull
  public static VisitListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because the method calls parent.addView itself.
   */
  @NonNull
  public static VisitListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater uses parent only to build layout params
    // and returns the layout's own top view rather than the parent; the add is done separately
    // below.
    View root = inflater.inflate(R.layout.visit_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VisitListItemBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw at its end; reaching the
    // return inside means every view was found.
    missingId: {
      // Lookups run in this order and stop at the first miss, so later ids are not checked once an
      // earlier one fails.
      id = R.id.visit_attachment_paperclip;
      ImageView visitAttachmentPaperclip = ViewBindings.findChildViewById(rootView, id);
      if (visitAttachmentPaperclip == null) {
        break missingId;
      }

      id = R.id.visit_census_group_display;
      TableRow visitCensusGroupDisplay = ViewBindings.findChildViewById(rootView, id);
      if (visitCensusGroupDisplay == null) {
        break missingId;
      }

      id = R.id.visit_census_groups;
      TextView visitCensusGroups = ViewBindings.findChildViewById(rootView, id);
      if (visitCensusGroups == null) {
        break missingId;
      }

      id = R.id.visit_date;
      TextView visitDate = ViewBindings.findChildViewById(rootView, id);
      if (visitDate == null) {
        break missingId;
      }

      id = R.id.visit_hidden_field;
      TextView visitHiddenField = ViewBindings.findChildViewById(rootView, id);
      if (visitHiddenField == null) {
        break missingId;
      }

      id = R.id.visit_hx_attachments;
      TextView visitHxAttachments = ViewBindings.findChildViewById(rootView, id);
      if (visitHxAttachments == null) {
        break missingId;
      }

      id = R.id.visit_hx_attachments_holder;
      LinearLayout visitHxAttachmentsHolder = ViewBindings.findChildViewById(rootView, id);
      if (visitHxAttachmentsHolder == null) {
        break missingId;
      }

      id = R.id.visit_hx_charges;
      TextView visitHxCharges = ViewBindings.findChildViewById(rootView, id);
      if (visitHxCharges == null) {
        break missingId;
      }

      id = R.id.visit_hx_diagnoses;
      TextView visitHxDiagnoses = ViewBindings.findChildViewById(rootView, id);
      if (visitHxDiagnoses == null) {
        break missingId;
      }

      id = R.id.visit_hx_divider;
      View visitHxDivider = ViewBindings.findChildViewById(rootView, id);
      if (visitHxDivider == null) {
        break missingId;
      }

      id = R.id.visit_hx_feedback;
      TextView visitHxFeedback = ViewBindings.findChildViewById(rootView, id);
      if (visitHxFeedback == null) {
        break missingId;
      }

      id = R.id.visit_hx_feedback_display;
      TableRow visitHxFeedbackDisplay = ViewBindings.findChildViewById(rootView, id);
      if (visitHxFeedbackDisplay == null) {
        break missingId;
      }

      id = R.id.visit_hx_message;
      TextView visitHxMessage = ViewBindings.findChildViewById(rootView, id);
      if (visitHxMessage == null) {
        break missingId;
      }

      id = R.id.visit_hx_message_display;
      TableRow visitHxMessageDisplay = ViewBindings.findChildViewById(rootView, id);
      if (visitHxMessageDisplay == null) {
        break missingId;
      }

      id = R.id.visit_patient_name;
      TextView visitPatientName = ViewBindings.findChildViewById(rootView, id);
      if (visitPatientName == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException after all the
      // lookups have succeeded.
      return new VisitListItemBinding((LinearLayout) rootView, visitAttachmentPaperclip,
          visitCensusGroupDisplay, visitCensusGroups, visitDate, visitHiddenField, visitHxAttachments,
          visitHxAttachmentsHolder, visitHxCharges, visitHxDiagnoses, visitHxDivider, visitHxFeedback,
          visitHxFeedbackDisplay, visitHxMessage, visitHxMessageDisplay, visitPatientName);
    }
    // Turns the numeric id into its full resource name; if visit_date is missing, id still holds
    // R.id.visit_date and the message ends in something like com.fenrolio.android:id/visit_date.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
