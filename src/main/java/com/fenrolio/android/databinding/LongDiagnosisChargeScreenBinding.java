/*
 * Binds the long diagnosis charge screen layout, whose root is a LinearLayout, to typed fields for
 * its done button and container, the long and short diagnosis labels, and the top control bar.
 * inflate builds R.layout.long_diagnosis_charge_screen and defers to bind, which checks the five
 * children in order and fails on the first absent one with a NullPointerException naming it.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class LongDiagnosisChargeScreenBinding implements ViewBinding {
  /**
   * Unlike the other two bindings, the root type here is LinearLayout, so getRoot and the cast in
   * bind both require a LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button longDiagnosisDone;

  @NonNull
  public final LinearLayout longDiagnosisDoneContainer;

  @NonNull
  public final TextView longDiagnosisLabel;

  @NonNull
  public final TextView shortDiagnosisLabel;

  @NonNull
  public final LinearLayout topControlBar;

  private LongDiagnosisChargeScreenBinding(@NonNull LinearLayout rootView,
      @NonNull Button longDiagnosisDone, @NonNull LinearLayout longDiagnosisDoneContainer,
      @NonNull TextView longDiagnosisLabel, @NonNull TextView shortDiagnosisLabel,
      @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.longDiagnosisDone = longDiagnosisDone;
    this.longDiagnosisDoneContainer = longDiagnosisDoneContainer;
    this.longDiagnosisLabel = longDiagnosisLabel;
    this.shortDiagnosisLabel = shortDiagnosisLabel;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LongDiagnosisChargeScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LongDiagnosisChargeScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so attachToParent true with a null parent fails at
    // addView below.
    View root = inflater.inflate(R.layout.long_diagnosis_charge_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LongDiagnosisChargeScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If both long_diagnosis_done and short_diagnosis_label are absent, the break happens here
      // with id R.id.long_diagnosis_done, so the message names only that view.
      id = R.id.long_diagnosis_done;
      Button longDiagnosisDone = rootView.findViewById(id);
      if (longDiagnosisDone == null) {
        break missingId;
      }

      id = R.id.long_diagnosis_done_container;
      LinearLayout longDiagnosisDoneContainer = rootView.findViewById(id);
      if (longDiagnosisDoneContainer == null) {
        break missingId;
      }

      id = R.id.long_diagnosis_label;
      TextView longDiagnosisLabel = rootView.findViewById(id);
      if (longDiagnosisLabel == null) {
        break missingId;
      }

      id = R.id.short_diagnosis_label;
      TextView shortDiagnosisLabel = rootView.findViewById(id);
      if (shortDiagnosisLabel == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = rootView.findViewById(id);
      if (topControlBar == null) {
        break missingId;
      }

      return new LongDiagnosisChargeScreenBinding((LinearLayout) rootView, longDiagnosisDone,
          longDiagnosisDoneContainer, longDiagnosisLabel, shortDiagnosisLabel, topControlBar);
    }
    // Converts the int id into its resource name for the message; this lookup runs only on the
    // failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
