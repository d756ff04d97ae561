/*
 * Gives typed access to the one text view inside the diagnosis_or_charge_sub_item layout, whose
 * root is a LinearLayout. Inflating goes through bind. bind finds the child by id and throws a
 * NullPointerException naming the id if it is absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DiagnosisOrChargeSubItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView diagnosisOrChargeSubText;

  private DiagnosisOrChargeSubItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView diagnosisOrChargeSubText) {
    this.rootView = rootView;
    this.diagnosisOrChargeSubText = diagnosisOrChargeSubText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisOrChargeSubItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisOrChargeSubItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent passed here only sets the root's layout parameters. addView below attaches it
    // only when attachToParent is true, and bind still gets the item root, not the parent.
    View root = inflater.inflate(R.layout.diagnosis_or_charge_sub_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisOrChargeSubItemBinding bind(@NonNull View rootView) {
    int id;
    // With a single required child, the labelled block has one break. Still, id is set first so
    // the shared message path below can name it.
    missingId: {
      id = R.id.diagnosis_or_charge_sub_text;
      TextView diagnosisOrChargeSubText = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeSubText == null) {
        break missingId;
      }

      // Building the holder requires the root to be a LinearLayout, or the cast throws.
      return new DiagnosisOrChargeSubItemBinding((LinearLayout) rootView, diagnosisOrChargeSubText);
    }
    // The exception carries the resource name of the missing text view, not the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
