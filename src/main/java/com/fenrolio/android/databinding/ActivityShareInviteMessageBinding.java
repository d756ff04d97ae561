/*
 * Gives typed access to the share-invite-message layout: three MaterialButtons and two TextViews
 * under a LinearLayout root. inflate builds the tree and hands its root to bind, which finds the
 * five views by id in a fixed order and only then calls the private constructor. Every public
 * field is therefore non-null on any instance. If a view is absent, bind throws a
 * NullPointerException naming the first one not found.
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

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

public final class ActivityShareInviteMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton activityShareInviteMessageCancel;

  @NonNull
  public final MaterialButton activityShareInviteMessageCopy;

  @NonNull
  public final TextView activityShareInviteMessagePrompt;

  @NonNull
  public final MaterialButton activityShareInviteMessageShare;

  @NonNull
  public final TextView activityShareInviteMessageTitle;

  private ActivityShareInviteMessageBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton activityShareInviteMessageCancel,
      @NonNull MaterialButton activityShareInviteMessageCopy,
      @NonNull TextView activityShareInviteMessagePrompt,
      @NonNull MaterialButton activityShareInviteMessageShare,
      @NonNull TextView activityShareInviteMessageTitle) {
    // Values are set once here; the fields are final and public, so callers read them directly
    // with no getters.
    this.rootView = rootView;
    this.activityShareInviteMessageCancel = activityShareInviteMessageCancel;
    this.activityShareInviteMessageCopy = activityShareInviteMessageCopy;
    this.activityShareInviteMessagePrompt = activityShareInviteMessagePrompt;
    this.activityShareInviteMessageShare = activityShareInviteMessageShare;
    this.activityShareInviteMessageTitle = activityShareInviteMessageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareInviteMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and no attaching; the root's own layout params from the
    // XML then go unused.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareInviteMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the new root. A given parent only
    // supplies layout params, and attaching happens by hand just below.
    View root = inflater.inflate(R.layout.activity_share_invite_message, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareInviteMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      // Lookup order decides the message. If cancel and copy are found but the prompt TextView is
      // missing, id stays at R.id.activity_shareInviteMessage_prompt, and share and title are
      // never searched.
      id = R.id.activity_shareInviteMessage_cancel;
      MaterialButton activityShareInviteMessageCancel = ViewBindings.findChildViewById(rootView, id);
      if (activityShareInviteMessageCancel == null) {
        break missingId;
      }

      id = R.id.activity_shareInviteMessage_copy;
      MaterialButton activityShareInviteMessageCopy = ViewBindings.findChildViewById(rootView, id);
      if (activityShareInviteMessageCopy == null) {
        break missingId;
      }

      id = R.id.activity_shareInviteMessage_prompt;
      TextView activityShareInviteMessagePrompt = ViewBindings.findChildViewById(rootView, id);
      if (activityShareInviteMessagePrompt == null) {
        break missingId;
      }

      id = R.id.activity_shareInviteMessage_share;
      MaterialButton activityShareInviteMessageShare = ViewBindings.findChildViewById(rootView, id);
      if (activityShareInviteMessageShare == null) {
        break missingId;
      }

      id = R.id.activity_shareInviteMessage_title;
      TextView activityShareInviteMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityShareInviteMessageTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new ActivityShareInviteMessageBinding((LinearLayout) rootView,
          activityShareInviteMessageCancel, activityShareInviteMessageCopy,
          activityShareInviteMessagePrompt, activityShareInviteMessageShare,
          activityShareInviteMessageTitle);
    }
    // Only a break reaches here; getResourceName turns the failed id into a readable resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
