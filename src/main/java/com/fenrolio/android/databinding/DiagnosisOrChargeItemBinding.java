/*
 * Gives typed access to the views of the diagnosis_or_charge_item layout: a text button, drag,
 * remove and warning icons, and a container for sub-items. Callers either inflate the layout,
 * which then calls bind, or pass an already inflated root straight to bind. bind looks up each
 * child by id in a fixed order and builds the holder only if all five are found. Every field is
 * final, so a binding keeps the views it found at bind time.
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

public final class DiagnosisOrChargeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView diagnosisOrChargeButton;

  @NonNull
  public final ImageView diagnosisOrChargeDragIcon;

  @NonNull
  public final ImageView diagnosisOrChargeRemoveIcon;

  @NonNull
  public final LinearLayout diagnosisOrChargeSubItemContainer;

  @NonNull
  public final ImageView diagnosisOrChargeWarningImage;

  private DiagnosisOrChargeItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView diagnosisOrChargeButton, @NonNull ImageView diagnosisOrChargeDragIcon,
      @NonNull ImageView diagnosisOrChargeRemoveIcon,
      @NonNull LinearLayout diagnosisOrChargeSubItemContainer,
      @NonNull ImageView diagnosisOrChargeWarningImage) {
    this.rootView = rootView;
    this.diagnosisOrChargeButton = diagnosisOrChargeButton;
    this.diagnosisOrChargeDragIcon = diagnosisOrChargeDragIcon;
    this.diagnosisOrChargeRemoveIcon = diagnosisOrChargeRemoveIcon;
    this.diagnosisOrChargeSubItemContainer = diagnosisOrChargeSubItemContainer;
    this.diagnosisOrChargeWarningImage = diagnosisOrChargeWarningImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisOrChargeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisOrChargeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout parameters. With true,
    // inflate would return the parent instead of the layout's own root, and bind would then search
    // the wrong view.
    View root = inflater.inflate(R.layout.diagnosis_or_charge_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisOrChargeItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks to one shared exit. Because id is assigned just before each
    // lookup, it names the view that was missing. For example, if the button and drag icon are
    // found but the remove icon is not, id equals R.id.diagnosis_or_charge_remove_icon at the
    // throw.
    missingId: {
      id = R.id.diagnosis_or_charge_button;
      TextView diagnosisOrChargeButton = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeButton == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_drag_icon;
      ImageView diagnosisOrChargeDragIcon = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeDragIcon == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_remove_icon;
      ImageView diagnosisOrChargeRemoveIcon = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeRemoveIcon == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_sub_item_container;
      LinearLayout diagnosisOrChargeSubItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeSubItemContainer == null) {
        break missingId;
      }

      id = R.id.diagnosis_or_charge_warning_image;
      ImageView diagnosisOrChargeWarningImage = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisOrChargeWarningImage == null) {
        break missingId;
      }

      // The cast means bind requires a LinearLayout root. Any other root type fails here with a
      // ClassCastException, even when all children exist.
      return new DiagnosisOrChargeItemBinding((LinearLayout) rootView, diagnosisOrChargeButton,
          diagnosisOrChargeDragIcon, diagnosisOrChargeRemoveIcon, diagnosisOrChargeSubItemContainer,
          diagnosisOrChargeWarningImage);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
