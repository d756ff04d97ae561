/*
 * Binds the participant row layout, a FrameLayout root with eight descendant views, to final typed
 * fields. inflate creates the tree from the layout resource and hands it to bind. bind looks up
 * the eight IDs in a fixed order, stops at the first one that is absent and throws a
 * NullPointerException naming it. Only when all eight are present is the binding built and the
 * root cast.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class MessagesParticipantsListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView participantItemAway;

  /**
   * An ImageButton, so a view with this ID but of another class fails the typed lookup in bind
   * with ClassCastException.
   */
  @NonNull
  public final ImageButton participantItemAwayClock;

  @NonNull
  public final LinearLayout participantItemAwayContainer;

  @NonNull
  public final TextView participantItemIsPatient;

  @NonNull
  public final TextView participantItemIsPending;

  @NonNull
  public final TextView participantItemIsProvider;

  @NonNull
  public final TextView participantItemName;

  @NonNull
  public final ImageView participantsRightHandTapAreaLayout;

  /**
   * Private. Its arguments arrive from bind already checked for null and in the same order as the
   * lookups there. Five of them share the TextView type, so a swapped argument would still
   * compile.
   */
  private MessagesParticipantsListItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView participantItemAway, @NonNull ImageButton participantItemAwayClock,
      @NonNull LinearLayout participantItemAwayContainer,
      @NonNull TextView participantItemIsPatient, @NonNull TextView participantItemIsPending,
      @NonNull TextView participantItemIsProvider, @NonNull TextView participantItemName,
      @NonNull ImageView participantsRightHandTapAreaLayout) {
    this.rootView = rootView;
    this.participantItemAway = participantItemAway;
    this.participantItemAwayClock = participantItemAwayClock;
    this.participantItemAwayContainer = participantItemAwayContainer;
    this.participantItemIsPatient = participantItemIsPatient;
    this.participantItemIsPending = participantItemIsPending;
    this.participantItemIsProvider = participantItemIsProvider;
    this.participantItemName = participantItemName;
    this.participantsRightHandTapAreaLayout = participantsRightHandTapAreaLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesParticipantsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesParticipantsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the row itself is returned. A parent, if given, only
    // supplies layout parameters unless attachToParent adds the row to it next.
    View root = inflater.inflate(R.layout.messages_participants_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesParticipantsListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null from any lookup breaks out of this block with id holding that lookup's ID.
    missingId: {
      // Example: if participant_item_away and participant_item_away_clock are found but
      // participant_item_away_container is missing, the third lookup breaks with id set to
      // R.id.participant_item_away_container, and the remaining five IDs are never looked up.
      id = R.id.participant_item_away;
      TextView participantItemAway = ViewBindings.findChildViewById(rootView, id);
      if (participantItemAway == null) {
        break missingId;
      }

      id = R.id.participant_item_away_clock;
      ImageButton participantItemAwayClock = ViewBindings.findChildViewById(rootView, id);
      if (participantItemAwayClock == null) {
        break missingId;
      }

      id = R.id.participant_item_away_container;
      LinearLayout participantItemAwayContainer = ViewBindings.findChildViewById(rootView, id);
      if (participantItemAwayContainer == null) {
        break missingId;
      }

      id = R.id.participant_item_is_patient;
      TextView participantItemIsPatient = ViewBindings.findChildViewById(rootView, id);
      if (participantItemIsPatient == null) {
        break missingId;
      }

      id = R.id.participant_item_is_pending;
      TextView participantItemIsPending = ViewBindings.findChildViewById(rootView, id);
      if (participantItemIsPending == null) {
        break missingId;
      }

      id = R.id.participant_item_is_provider;
      TextView participantItemIsProvider = ViewBindings.findChildViewById(rootView, id);
      if (participantItemIsProvider == null) {
        break missingId;
      }

      id = R.id.participant_item_name;
      TextView participantItemName = ViewBindings.findChildViewById(rootView, id);
      if (participantItemName == null) {
        break missingId;
      }

      id = R.id.participants_right_hand_tap_area_layout;
      ImageView participantsRightHandTapAreaLayout = ViewBindings.findChildViewById(rootView, id);
      if (participantsRightHandTapAreaLayout == null) {
        break missingId;
      }

      // Reached only after all eight lookups return views; the FrameLayout cast of the root comes
      // last.
      return new MessagesParticipantsListItemBinding((FrameLayout) rootView,
          participantItemAway, participantItemAwayClock, participantItemAwayContainer,
          participantItemIsPatient, participantItemIsPending, participantItemIsProvider,
          participantItemName, participantsRightHandTapAreaLayout);
    }
    // Resolves the ID to its full resource name so the message names the missing view rather than
    // a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
