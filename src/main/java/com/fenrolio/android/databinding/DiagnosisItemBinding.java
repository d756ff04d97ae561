/*
 * Binds the diagnosis_item layout, a LinearLayout root holding an ImageView, a TextView and an
 * inner LinearLayout, to typed public fields. The inflate overloads build the tree and hand its
 * top view to bind, which resolves the three ids in order and throws naming the first one missing.
 * The labelled block lets one throw statement serve all three checks because id still holds the
 * failed lookup.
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

public final class DiagnosisItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chargeItemAdd;

  @NonNull
  public final TextView diagnosisItemName;

  @NonNull
  public final LinearLayout diagnosisRightHandTapAreaLayout;

  private DiagnosisItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView chargeItemAdd,
      @NonNull TextView diagnosisItemName,
      @NonNull LinearLayout diagnosisRightHandTapAreaLayout) {
    this.rootView = rootView;
    this.chargeItemAdd = chargeItemAdd;
    this.diagnosisItemName = diagnosisItemName;
    this.diagnosisRightHandTapAreaLayout = diagnosisRightHandTapAreaLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as this layout's root, which bind needs.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.diagnosis_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.charge_item_add;
      ImageView chargeItemAdd = ViewBindings.findChildViewById(rootView, id);
      if (chargeItemAdd == null) {
        break missingId;
      }

      // Example: if charge_item_add was found but this id is absent, the break leaves id as
      // R.id.diagnosis_item_name and the third lookup never runs.
      id = R.id.diagnosis_item_name;
      TextView diagnosisItemName = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisItemName == null) {
        break missingId;
      }

      id = R.id.diagnosis_right_hand_tap_area_layout;
      LinearLayout diagnosisRightHandTapAreaLayout = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisRightHandTapAreaLayout == null) {
        break missingId;
      }

      // The root cast assumes the layout's top view is a LinearLayout.
      return new DiagnosisItemBinding((LinearLayout) rootView, chargeItemAdd, diagnosisItemName,
          diagnosisRightHandTapAreaLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
