/*
 * Gives typed access to the spinner and list of the message show-more screen layout. inflate
 * builds the tree and passes its root to bind, which finds both views by id and only then calls
 * the private constructor. If either view is missing, bind throws a NullPointerException naming
 * it, and the root must be a CoordinatorLayout.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ActivityMessageShowMoreScreenBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ProgressBar progressSpinner;

  @NonNull
  public final ListView textListView;

  private ActivityMessageShowMoreScreenBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ProgressBar progressSpinner, @NonNull ListView textListView) {
    this.rootView = rootView;
    this.progressSpinner = progressSpinner;
    this.textListView = textListView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageShowMoreScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout params from the XML are not applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageShowMoreScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_message_show_more_screen, parent, false);
    if (attachToParent) {
      // parent is required only when attachToParent is true; a null parent here makes addView
      // throw.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageShowMoreScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // progressSpinner is checked first, so when both views are missing the message names
    // progressSpinner, not textListView.
    missingId: {
      id = R.id.progressSpinner;
      ProgressBar progressSpinner = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinner == null) {
        break missingId;
      }

      id = R.id.textListView;
      ListView textListView = ViewBindings.findChildViewById(rootView, id);
      if (textListView == null) {
        break missingId;
      }

      return new ActivityMessageShowMoreScreenBinding((CoordinatorLayout) rootView, progressSpinner,
          textListView);
    }
    // Only a break reaches here, so id is the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
