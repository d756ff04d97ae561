/*
 * Wraps the diagnosis_or_charge_no_items layout, whose root is itself a single TextView, so the
 * binding exposes nothing beyond getRoot. Both inflate overloads end in bind, which only checks
 * for null and casts.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class DiagnosisOrChargeNoItemsBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private DiagnosisOrChargeNoItemsBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagnosisOrChargeNoItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagnosisOrChargeNoItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.diagnosis_or_charge_no_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagnosisOrChargeNoItemsBinding bind(@NonNull View rootView) {
    // Since there are no child ids to look up, this null test is the only check bind makes before
    // the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root to be a TextView, which is also the type getRoot
    // returns.
    return new DiagnosisOrChargeNoItemsBinding((TextView) rootView);
  }
}
