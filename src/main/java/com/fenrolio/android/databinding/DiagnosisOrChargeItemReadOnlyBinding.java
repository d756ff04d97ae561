/*
 * Gives typed access to the three views of the diagnosis_or_charge_item_read_only layout: a drag
 * icon, a sub-item container and a text view. It has no button, remove or warning views. Either
 * inflate overload ends in bind, which finds each child by id and stops at the first one absent.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class DiagnosisOrChargeItemReadOnlyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView diagnosisOrChargeDragIcon;

  @NonNull
  public final LinearLayout diagnosisOrChargeSubItemContainer;

  @NonNull
  public final TextView diagnosisOrChargeText;

  private DiagnosisOrChargeItemReadOnlyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView diagnosisOrChargeDragIcon,
      @NonNull LinearLayout diagnosisOrChargeSubItemContainer,
      @NonNull TextView diagnosisOrChargeText) {
    this.rootView = rootView;
    this.diagnosisOrChargeDragIcon = diagnosisOrChargeDragIcon;
    this.diagnosisOrChargeSubItemContainer = diagnosisOrChargeSubItemContainer;
    this.diagnosisOrChargeText = diagnosisOrChargeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisOrChargeItemReadOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisOrChargeItemReadOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as this layout's root. Attaching
    // happens afterwards only on request, so bind always receives the LinearLayout it casts.
    View root = inflater.inflate(R.layout.diagnosis_or_charge_item_read_only, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisOrChargeItemReadOnlyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run drag icon, container, then text. id always holds the id just tried, so a break
    // leaves it pointing at the first view not found.
    missingId: {
      id = R.id.diagnosis_or_charge_drag_icon;
      ImageView diagnosisOrChargeDragIcon = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeDragIcon == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_sub_item_container;
      LinearLayout diagnosisOrChargeSubItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeSubItemContainer == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_text;
      TextView diagnosisOrChargeText = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeText == null) {
        break missingId;
      }

      // Reached only when all three children were found. The cast requires the root to be a
      // LinearLayout.
      return new DiagnosisOrChargeItemReadOnlyBinding((LinearLayout) rootView,
          diagnosisOrChargeDragIcon, diagnosisOrChargeSubItemContainer, diagnosisOrChargeText);
    }
    // Turns the remembered id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
