/*
 * Binds the conversation_loading_list_item layout to final fields: a LinearLayout root holding a
 * LinearLayout, a RelativeLayout, a ProgressBar and a TextView. bind looks up the four views by id
 * in order and throws on the first missing one, naming it by resource name, so a returned binding
 * has no null fields.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ConversationLoadingListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This id is also used by a view in the conversation_list_item layout, but lookups stay within
   * this binding's own root.
   */
  @NonNull
  public final LinearLayout conversationLayout;

  @NonNull
  public final RelativeLayout deleteLayout;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final TextView patientConversationType;

  private ConversationLoadingListItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout conversationLayout, @NonNull RelativeLayout deleteLayout,
      @NonNull ProgressBar indeterminateBar, @NonNull TextView patientConversationType) {
    this.rootView = rootView;
    this.conversationLayout = conversationLayout;
    this.deleteLayout = deleteLayout;
    this.indeterminateBar = indeterminateBar;
    this.patientConversationType = patientConversationType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationLoadingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationLoadingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached, so the returned View is this layout's LinearLayout root, which bind
    // casts; the view is attached to parent afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.conversation_loading_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationLoadingListItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The order is conversation_layout, delete_layout, indeterminateBar,
    // patient_conversation_type; the first absent view ends the block, and the views after it are
    // not searched.
    missingId: {
      id = R.id.conversation_layout;
      LinearLayout conversationLayout = ViewBindings.findChildViewById(rootView, id);
      if (conversationLayout == null) {
        break missingId;
      }

      id = R.id.delete_layout;
      RelativeLayout deleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (deleteLayout == null) {
        break missingId;
      }

      id = R.id.indeterminateBar;
      ProgressBar indeterminateBar = ViewBindings.findChildViewById(rootView, id);
      if (indeterminateBar == null) {
        break missingId;
      }

      id = R.id.patient_conversation_type;
      TextView patientConversationType = ViewBindings.findChildViewById(rootView, id);
      if (patientConversationType == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four views
      // were found.
      return new ConversationLoadingListItemBinding((LinearLayout) rootView, conversationLayout,
          deleteLayout, indeterminateBar, patientConversationType);
    }
    // Example: if only delete_layout is missing, the first lookup succeeds, the second breaks, and
    // the message names delete_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
