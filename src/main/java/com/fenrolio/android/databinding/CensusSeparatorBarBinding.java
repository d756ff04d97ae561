/*
 * Wraps a layout that is a single TextView and exposes only that view through getRoot, with no
 * other fields. inflate builds the layout, optionally adds it to a parent, and hands it to bind.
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

public final class CensusSeparatorBarBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private CensusSeparatorBarBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CensusSeparatorBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusSeparatorBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets the TextView itself; attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.census_separator_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CensusSeparatorBarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Beyond the null guard, bind requires only that the view be a TextView, or the cast throws.
    return new CensusSeparatorBarBinding((TextView) rootView);
  }
}
