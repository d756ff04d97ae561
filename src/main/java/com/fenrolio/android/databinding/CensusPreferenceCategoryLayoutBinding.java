/*
 * Wraps a layout whose whole content is one TextView, exposing it both as the root and as title.
 * inflate builds the layout and passes it to bind, which only casts the view it is given.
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

public final class CensusPreferenceCategoryLayoutBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private CensusPreferenceCategoryLayoutBinding(@NonNull TextView rootView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CensusPreferenceCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CensusPreferenceCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.census_preference_category_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CensusPreferenceCategoryLayoutBinding bind(@NonNull View rootView) {
    // Explicit guard: a null view fails here with the message rootView instead of in the cast
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup: title is the root itself, so bind never reports a missing id, but a root
    // that is not a TextView throws ClassCastException.
    TextView title = (TextView) rootView;

    return new CensusPreferenceCategoryLayoutBinding((TextView) rootView, title);
  }
}
