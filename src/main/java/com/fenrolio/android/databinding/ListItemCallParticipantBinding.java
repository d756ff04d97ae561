/*
 * Binds list_item_call_participant, a LinearLayout row with two required TextViews looked up by
 * id. bind checks list_item_callParticipant_name first and list_item_callParticipant_status
 * second. If both are absent, only the name id appears in the thrown NullPointerException.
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
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ListItemCallParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listItemCallParticipantName;

  @NonNull
  public final TextView listItemCallParticipantStatus;

  private ListItemCallParticipantBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listItemCallParticipantName,
      @NonNull TextView listItemCallParticipantStatus) {
    this.rootView = rootView;
    this.listItemCallParticipantName = listItemCallParticipantName;
    this.listItemCallParticipantStatus = listItemCallParticipantStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemCallParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the root is added with
   * parent.addView. Passing false to inflate keeps the root as the view handed to bind.
   */
  @NonNull
  public static ListItemCallParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_call_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemCallParticipantBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it naming the view that was not found.
      id = R.id.list_item_callParticipant_name;
      TextView listItemCallParticipantName = ViewBindings.findChildViewById(rootView, id);
      if (listItemCallParticipantName == null) {
        break missingId;
      }

      // Runs only if the name lookup succeeded. A break here reports
      // list_item_callParticipant_status.
      id = R.id.list_item_callParticipant_status;
      TextView listItemCallParticipantStatus = ViewBindings.findChildViewById(rootView, id);
      if (listItemCallParticipantStatus == null) {
        break missingId;
      }

      // Reached with both TextViews found. The root cast happens only now, so a root that is not a
      // LinearLayout throws ClassCastException after both lookups.
      return new ListItemCallParticipantBinding((LinearLayout) rootView,
          listItemCallParticipantName, listItemCallParticipantStatus);
    }
    // getResourceName converts the failing id into a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
