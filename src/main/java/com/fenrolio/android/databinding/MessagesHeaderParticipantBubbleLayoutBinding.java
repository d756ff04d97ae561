/*
 * Gives typed access to the three views of the messages_header_participant_bubble_layout layout.
 * inflate builds it and passes the root to bind, which looks up the two required children by id
 * and throws naming the first one missing. The root must be a FrameLayout and is stored both as
 * rootView and as messagesHeaderBubbleContainer.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class MessagesHeaderParticipantBubbleLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView messageHeaderInitialsBubble;

  /**
   * Same object as getRoot(): bind assigns the root here instead of looking it up.
   */
  @NonNull
  public final FrameLayout messagesHeaderBubbleContainer;

  @NonNull
  public final ImageView messagesHeaderCircleImage;

  private MessagesHeaderParticipantBubbleLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull TextView messageHeaderInitialsBubble,
      @NonNull FrameLayout messagesHeaderBubbleContainer,
      @NonNull ImageView messagesHeaderCircleImage) {
    this.rootView = rootView;
    this.messageHeaderInitialsBubble = messageHeaderInitialsBubble;
    this.messagesHeaderBubbleContainer = messagesHeaderBubbleContainer;
    this.messagesHeaderCircleImage = messagesHeaderCircleImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesHeaderParticipantBubbleLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesHeaderParticipantBubbleLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root; parent only supplies
    // LayoutParams, and attaching is done by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.messages_header_participant_bubble_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the initials text first, then the circle image; id holds the id being tried, so the
   * message names the first one absent.
   */
  @NonNull
  public static MessagesHeaderParticipantBubbleLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.message_header_initials_bubble;
      TextView messageHeaderInitialsBubble = ViewBindings.findChildViewById(rootView, id);
      if (messageHeaderInitialsBubble == null) {
        break missingId;
      }

      // The container is the root itself, cast without a check; a root that is not a FrameLayout
      // throws ClassCastException.
      FrameLayout messagesHeaderBubbleContainer = (FrameLayout) rootView;

      id = R.id.messages_header_circle_image;
      ImageView messagesHeaderCircleImage = ViewBindings.findChildViewById(rootView, id);
      if (messagesHeaderCircleImage == null) {
        break missingId;
      }

      return new MessagesHeaderParticipantBubbleLayoutBinding((FrameLayout) rootView,
          messageHeaderInitialsBubble, messagesHeaderBubbleContainer, messagesHeaderCircleImage);
    }
    // getResourceName gives the full package:id/entry name, for example one ending in
    // id/messages_header_circle_image when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
