/*
 * Wraps the messages_header_participants_container layout, whose only bound view is its
 * LinearLayout root, so bind does no child lookups. inflate builds the layout, optionally adds it
 * to parent, and hands it to bind.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class MessagesHeaderParticipantsContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as getRoot(); the layout has no other bound view.
   */
  @NonNull
  public final LinearLayout messagesHeaderContainer;

  private MessagesHeaderParticipantsContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout messagesHeaderContainer) {
    this.rootView = rootView;
    this.messagesHeaderContainer = messagesHeaderContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesHeaderParticipantsContainerBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesHeaderParticipantsContainerBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the root is returned; a true attachToParent with a null parent
    // makes the addView below throw.
    View root = inflater.inflate(R.layout.messages_header_participants_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesHeaderParticipantsContainerBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check a binding holding a null root could be
    // built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    LinearLayout messagesHeaderContainer = (LinearLayout) rootView;

    return new MessagesHeaderParticipantsContainerBinding((LinearLayout) rootView,
        messagesHeaderContainer);
  }
}
