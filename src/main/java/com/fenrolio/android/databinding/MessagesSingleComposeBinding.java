/*
 * Wraps an inflated messages_single_compose layout, whose root is a RelativeLayout, and holds
 * typed references to its attachment bar and container, its patient-name holder, its away-notice
 * views and a nested compose-bar binding. Both inflate overloads end in bind. bind resolves every
 * child by id once and returns a binding only when all eight are found; otherwise it throws,
 * naming the first id that is missing. After that, callers read the public final fields directly
 * instead of repeating lookups, and getRoot returns the root so it can be placed in the view
 * hierarchy.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

/**
 * Every binding class implements {@link ViewBinding}, which has one method to get its root {@link
 * android.view.View}. There are also static methods for inflating the views:
 *
 * <ul>
 *   <li>{@link #inflate(LayoutInflater, ViewGroup, boolean)}: includes dealing with attaching to
 *       the view hierarchy.
 *   <li>{@link #inflate(LayoutInflater)}: only inflates the View, and leaves attaching it to the
 *       view hierarchy to the client.
 *   <li>{@link #bind(View)}: only binds views in an existing inflated layout, and assumes that the
 *       given {@link View} is the root.
 * </ul>
 */
public final class MessagesSingleComposeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HorizontalScrollView attachmentsDisplayBar;

  @NonNull
  public final LinearLayout attachmentsDisplayContainer;

  @NonNull
  public final TextView messageAboutPatientName;

  @NonNull
  public final LinearLayout messagesAboutPatientHolder;

  @NonNull
  public final ImageView messagesAwayClock;

  @NonNull
  public final LinearLayout messagesAwayContainer;

  @NonNull
  public final TextView messagesAwayMessage;

  /**
   * This is a binding rather than a View, so the compose bar's own children are reached through
   * its fields.
   */
  @NonNull
  public final MessagesComposeBarBinding messagesComposeBar;

  /**
   * Private, so the only route to an instance is bind, which has already checked that every
   * argument was found under the same root.
   */
  private MessagesSingleComposeBinding(@NonNull RelativeLayout rootView,
      @NonNull HorizontalScrollView attachmentsDisplayBar,
      @NonNull LinearLayout attachmentsDisplayContainer,
      @NonNull TextView messageAboutPatientName,
      @NonNull LinearLayout messagesAboutPatientHolder, @NonNull ImageView messagesAwayClock,
      @NonNull LinearLayout messagesAwayContainer, @NonNull TextView messagesAwayMessage,
      @NonNull MessagesComposeBarBinding messagesComposeBar) {
    this.rootView = rootView;
    this.attachmentsDisplayBar = attachmentsDisplayBar;
    this.attachmentsDisplayContainer = attachmentsDisplayContainer;
    this.messageAboutPatientName = messageAboutPatientName;
    this.messagesAboutPatientHolder = messagesAboutPatientHolder;
    this.messagesAwayClock = messagesAwayClock;
    this.messagesAwayContainer = messagesAwayContainer;
    this.messagesAwayMessage = messagesAwayMessage;
    this.messagesComposeBar = messagesComposeBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesSingleComposeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated without parent layout params and is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesSingleComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so that layout params still come from parent, then
    // adds the view itself. When attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.messages_single_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesSingleComposeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each id is assigned before its lookup, which is what lets a break report the right view.
    // Moving an assignment after its lookup would make the error name the previous id instead.
    missingId: {
      id = R.id.attachments_display_bar;
      // findChildViewById searches the views under rootView and returns null, rather than
      // throwing, when no view has the id.
      HorizontalScrollView attachmentsDisplayBar = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDisplayBar == null) {
        break missingId;
      }

      id = R.id.attachments_display_container;
      LinearLayout attachmentsDisplayContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDisplayContainer == null) {
        break missingId;
      }

      id = R.id.message_about_patient_name;
      TextView messageAboutPatientName = ViewBindings.findChildViewById(rootView, id);
      if (messageAboutPatientName == null) {
        break missingId;
      }

      id = R.id.messages_about_patient_holder;
      LinearLayout messagesAboutPatientHolder = ViewBindings.findChildViewById(rootView, id);
      if (messagesAboutPatientHolder == null) {
        break missingId;
      }

      id = R.id.messages_away_clock;
      ImageView messagesAwayClock = ViewBindings.findChildViewById(rootView, id);
      if (messagesAwayClock == null) {
        break missingId;
      }

      id = R.id.messages_away_container;
      LinearLayout messagesAwayContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesAwayContainer == null) {
        break missingId;
      }

      id = R.id.messages_away_message;
      TextView messagesAwayMessage = ViewBindings.findChildViewById(rootView, id);
      if (messagesAwayMessage == null) {
        break missingId;
      }

      id = R.id.messages_compose_bar;
      // Looked up as a plain View because only the nested binding needs its concrete type.
      View messagesComposeBar = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeBar == null) {
        break missingId;
      }
      // Wraps the included layout's root in its own binding, so the field exposes that binding
      // rather than the View.
      MessagesComposeBarBinding binding_messagesComposeBar = MessagesComposeBarBinding.bind(messagesComposeBar);

      // The cast assumes the root is a RelativeLayout. A root of another type throws
      // ClassCastException here, only after all lookups have succeeded.
      return new MessagesSingleComposeBinding((RelativeLayout) rootView, attachmentsDisplayBar,
          attachmentsDisplayContainer, messageAboutPatientName, messagesAboutPatientHolder,
          messagesAwayClock, messagesAwayContainer, messagesAwayMessage, binding_messagesComposeBar);
    }
    // getResourceName returns the full package:type/entry form. For example, it gives
    // com.fenrolio.android:id/messages_away_clock when the clock image is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning, so callers never hold a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
