/*
 * Binds the away_message_preference_layout, resolving a RelativeLayout and a TextView below its
 * LinearLayout root. Both inflate overloads reach bind through the same path. bind returns a
 * binding only when both views exist and otherwise throws, naming the first absent one.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class AwayMessagePreferenceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout awayMessageHolder;

  @NonNull
  public final TextView summary;

  private AwayMessagePreferenceLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout awayMessageHolder, @NonNull TextView summary) {
    this.rootView = rootView;
    this.awayMessageHolder = awayMessageHolder;
    this.summary = summary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AwayMessagePreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AwayMessagePreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes the root's layout params only. Attachment waits for the check below, which
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.away_message_preference_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AwayMessagePreferenceLayoutBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block to report the missing view ID.
    int id;
    missingId: {
      // Looked up first, so if both views are missing the error names away_message_holder. summary
      // is tried only after this check passes.
      id = R.id.away_message_holder;
      RelativeLayout awayMessageHolder = ViewBindings.findChildViewById(rootView, id);
      if (awayMessageHolder == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Casting assumes the layout root is a LinearLayout. Another root type throws
      // ClassCastException after both lookups succeed.
      return new AwayMessagePreferenceLayoutBinding((LinearLayout) rootView, awayMessageHolder,
          summary);
    }
    // getResourceName turns the numeric id into the full package:type/entry name, for example one
    // ending in id/summary when only the second lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
