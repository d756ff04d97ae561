/*
 * Wraps the charge-details layout so callers reach its back frame and three text views as typed
 * fields instead of repeated lookups. Control flows from either inflate overload into bind, which
 * resolves every required child once and only then builds the holder. The constructor is private,
 * so bind is the only way to get an instance. A layout lacking any required view fails at once
 * with a NullPointerException naming that view, rather than yielding a partly filled object.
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

@SuppressWarnings("all")
public final class ActivityDiagnosisChargeDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows ViewBinding's View to
   * LinearLayout so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout activityDiagnosisChargeDetailsBack;

  @NonNull
  public final TextView activityDiagnosisChargeDetailsLabel;

  @NonNull
  public final TextView activityDiagnosisChargeDetailsLongText;

  @NonNull
  public final TextView activityDiagnosisChargeDetailsTitle;

  private ActivityDiagnosisChargeDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout activityDiagnosisChargeDetailsBack,
      @NonNull TextView activityDiagnosisChargeDetailsLabel,
      @NonNull TextView activityDiagnosisChargeDetailsLongText,
      @NonNull TextView activityDiagnosisChargeDetailsTitle) {
    this.rootView = rootView;
    this.activityDiagnosisChargeDetailsBack = activityDiagnosisChargeDetailsBack;
    this.activityDiagnosisChargeDetailsLabel = activityDiagnosisChargeDetailsLabel;
    this.activityDiagnosisChargeDetailsLongText = activityDiagnosisChargeDetailsLongText;
    this.activityDiagnosisChargeDetailsTitle = activityDiagnosisChargeDetailsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosisChargeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment, so the view comes back
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosisChargeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies layout params; attaching is
    // done by addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_diagnosis_charge_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosisChargeDetailsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so the error can name the missing one.
    int id;
    // Labeled block: each failed lookup breaks out to the throw below and skips the rest. For
    // example, if the back frame is found but the label is not, id still holds the label's ID, so
    // the label is named in the error and longText and title are never looked up.
    missingId: {
      id = R.id.activityDiagnosisChargeDetails_back;
      FrameLayout activityDiagnosisChargeDetailsBack = ViewBindings.findChildViewById(rootView, id);
      if (activityDiagnosisChargeDetailsBack == null) {
        break missingId;
      }

      id = R.id.activityDiagnosisChargeDetails_label;
      TextView activityDiagnosisChargeDetailsLabel = ViewBindings.findChildViewById(rootView, id);
      if (activityDiagnosisChargeDetailsLabel == null) {
        break missingId;
      }

      id = R.id.activityDiagnosisChargeDetails_longText;
      TextView activityDiagnosisChargeDetailsLongText = ViewBindings.findChildViewById(rootView, id);
      if (activityDiagnosisChargeDetailsLongText == null) {
        break missingId;
      }

      id = R.id.activityDiagnosisChargeDetails_title;
      TextView activityDiagnosisChargeDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityDiagnosisChargeDetailsTitle == null) {
        break missingId;
      }

      // The root cast happens only after every child is found, so a root that is not a
      // LinearLayout throws ClassCastException here instead of the missing-view error.
      return new ActivityDiagnosisChargeDetailsBinding((LinearLayout) rootView,
          activityDiagnosisChargeDetailsBack, activityDiagnosisChargeDetailsLabel,
          activityDiagnosisChargeDetailsLongText, activityDiagnosisChargeDetailsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
