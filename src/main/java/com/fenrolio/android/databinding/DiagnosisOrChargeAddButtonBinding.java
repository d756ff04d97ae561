/*
 * Binds the diagnosis_or_charge_add_button layout, a LinearLayout root with a Button and a second
 * required child, to typed fields. The inflate overloads create the tree and pass its top view to
 * bind, which checks both ids in order and throws naming the first that is missing. The second
 * child is held only as a View, so its class is not checked.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DiagnosisOrChargeAddButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button diagnosisOrChargeAddButton;

  @NonNull
  public final View diagnosisOrChargeDragIcon;

  private DiagnosisOrChargeAddButtonBinding(@NonNull LinearLayout rootView,
      @NonNull Button diagnosisOrChargeAddButton, @NonNull View diagnosisOrChargeDragIcon) {
    this.rootView = rootView;
    this.diagnosisOrChargeAddButton = diagnosisOrChargeAddButton;
    this.diagnosisOrChargeDragIcon = diagnosisOrChargeDragIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisOrChargeAddButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisOrChargeAddButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's root rather than the parent. attachToParent
    // true then adds it, and needs a non-null parent.
    View root = inflater.inflate(R.layout.diagnosis_or_charge_add_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisOrChargeAddButtonBinding bind(@NonNull View rootView) {
    int id;
    // A break skips the rest of the block, leaving id set to the id that failed so the code after
    // it can report it.
    missingId: {
      id = R.id.diagnosis_or_charge_add_button;
      Button diagnosisOrChargeAddButton = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeAddButton == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_drag_icon;
      View diagnosisOrChargeDragIcon = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeDragIcon == null) {
        break missingId;
      }

      return new DiagnosisOrChargeAddButtonBinding((LinearLayout) rootView,
          diagnosisOrChargeAddButton, diagnosisOrChargeDragIcon);
    }
    // Only reached after a break. The numeric id becomes its package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
