/*
 * Binds the activity_call_participants layout, a LinearLayout root holding a RecyclerView and a
 * Toolbar, and exposes both as final fields. bind looks up the list first, then the toolbar, and
 * throws a NullPointerException naming the first absent ID. Both inflate overloads end in bind.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ActivityCallParticipantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView activityCallParticipantsList;

  /**
   * This is the AndroidX appcompat Toolbar, so the layout must use that widget rather than
   * android.widget.Toolbar for the assignment in bind to succeed.
   */
  @NonNull
  public final Toolbar activityCallParticipantsToolbar;

  private ActivityCallParticipantsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView activityCallParticipantsList,
      @NonNull Toolbar activityCallParticipantsToolbar) {
    this.rootView = rootView;
    this.activityCallParticipantsList = activityCallParticipantsList;
    this.activityCallParticipantsToolbar = activityCallParticipantsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallParticipantsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallParticipantsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null. The root is added with addView after
    // inflation, not by the inflater.
    View root = inflater.inflate(R.layout.activity_call_participants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallParticipantsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.activity_callParticipants_list;
      RecyclerView activityCallParticipantsList = ViewBindings.findChildViewById(rootView, id);
      if (activityCallParticipantsList == null) {
        break missingId;
      }

      id = R.id.activity_callParticipants_toolbar;
      Toolbar activityCallParticipantsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (activityCallParticipantsToolbar == null) {
        break missingId;
      }

      // Both children were found, so the only failure left is this cast, which needs a
      // LinearLayout root.
      return new ActivityCallParticipantsBinding((LinearLayout) rootView,
          activityCallParticipantsList, activityCallParticipantsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
