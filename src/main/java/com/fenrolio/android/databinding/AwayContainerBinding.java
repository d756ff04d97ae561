/*
 * Binds the away_container layout, whose root view is itself the away container LinearLayout, and
 * looks up the away_message TextView under it. inflate creates the view without attaching it, adds
 * it to the parent when asked, then hands it to bind. bind throws a NullPointerException naming
 * the id when the message view is missing.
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

import com.fenrolio.android.R;

public final class AwayContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout awayContainer;

  @NonNull
  public final TextView awayMessage;

  private AwayContainerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout awayContainer,
      @NonNull TextView awayMessage) {
    this.rootView = rootView;
    this.awayContainer = awayContainer;
    this.awayMessage = awayMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AwayContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AwayContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root. When attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.away_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AwayContainerBinding bind(@NonNull View rootView) {
    // Root and container are the same object, so the view passed to bind must be a LinearLayout or
    // the cast throws.
    LinearLayout awayContainer = (LinearLayout) rootView;

    TextView awayMessage = rootView.findViewById(R.id.away_message);
    if (awayMessage == null) {
      String missingId = rootView.getResources().getResourceName(R.id.away_message);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new AwayContainerBinding((LinearLayout) rootView, awayContainer, awayMessage);
  }
}
