/*
 * Gives typed access to the views of the messages_layout layout. The compose bar it includes is
 * exposed as its own MessagesComposeBarBinding rather than as a view. inflate builds the layout
 * and passes its root to bind. bind looks up each required view by id in a fixed order, binds the
 * compose bar through MessagesComposeBarBinding.bind, and throws naming the first missing view.
 * The root must be a RelativeLayout and is stored both as rootView and as messagesContainer, and
 * every field is set once by the private constructor.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.ScrollingListView;

public final class MessagesLayoutBinding implements ViewBinding {
  /**
   * Root of the layout returned by getRoot; the same object as messagesContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HorizontalScrollView attachmentsDisplayBar;

  @NonNull
  public final LinearLayout attachmentsDisplayContainer;

  @NonNull
  public final RelativeLayout bottomControlBar;

  @NonNull
  public final FrameLayout imagePreviewOverlay;

  @NonNull
  public final ImageView messageAboutPatientIcon;

  @NonNull
  public final TextView messageAboutPatientName;

  @NonNull
  public final ImageView messageWithPatientIcon;

  @NonNull
  public final TextView messageWithPatientName;

  @NonNull
  public final LinearLayout messagesAboutPatientHolder;

  @NonNull
  public final ImageView messagesAwayClock;

  @NonNull
  public final TextView messagesAwayMessage;

  /**
   * A nested binding rather than a view: its getRoot() is the view found under
   * messages_compose_bar, and its own fields reach the compose controls.
   */
  @NonNull
  public final MessagesComposeBarBinding messagesComposeBar;

  /**
   * Not looked up: bind assigns the root itself here.
   */
  @NonNull
  public final RelativeLayout messagesContainer;

  /**
   * Typed as the app's ScrollingListView, so the view under messages_list must be of that class or
   * bind throws ClassCastException.
   */
  @NonNull
  public final ScrollingListView messagesList;

  @NonNull
  public final LinearLayout messagesNewMessagesChip;

  @NonNull
  public final TextView messagesNewMessagesText;

  @NonNull
  public final SwipeRefreshLayout messagesRefreshLayout;

  @NonNull
  public final LinearLayout messagesReopenBar;

  @NonNull
  public final TextView messagesReopenButton;

  @NonNull
  public final LinearLayout messagesTitleHolder;

  @NonNull
  public final TextView messagesTitleName;

  @NonNull
  public final LinearLayout messagesWithOrAboutPatientBarHolder;

  @NonNull
  public final LinearLayout messagesWithPatientHolder;

  @NonNull
  public final TextView patientDisclaimer;

  @NonNull
  public final LinearLayout patientDisclaimerContainer;

  /**
   * Private, so bind is the only caller; it calls this only after all lookups succeeded and the
   * compose bar was bound, so no argument is null.
   */
  private MessagesLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull HorizontalScrollView attachmentsDisplayBar,
      @NonNull LinearLayout attachmentsDisplayContainer, @NonNull RelativeLayout bottomControlBar,
      @NonNull FrameLayout imagePreviewOverlay, @NonNull ImageView messageAboutPatientIcon,
      @NonNull TextView messageAboutPatientName, @NonNull ImageView messageWithPatientIcon,
      @NonNull TextView messageWithPatientName,
      @NonNull LinearLayout messagesAboutPatientHolder, @NonNull ImageView messagesAwayClock,
      @NonNull TextView messagesAwayMessage, @NonNull MessagesComposeBarBinding messagesComposeBar,
      @NonNull RelativeLayout messagesContainer, @NonNull ScrollingListView messagesList,
      @NonNull LinearLayout messagesNewMessagesChip, @NonNull TextView messagesNewMessagesText,
      @NonNull SwipeRefreshLayout messagesRefreshLayout, @NonNull LinearLayout messagesReopenBar,
      @NonNull TextView messagesReopenButton, @NonNull LinearLayout messagesTitleHolder,
      @NonNull TextView messagesTitleName,
      @NonNull LinearLayout messagesWithOrAboutPatientBarHolder,
      @NonNull LinearLayout messagesWithPatientHolder, @NonNull TextView patientDisclaimer,
      @NonNull LinearLayout patientDisclaimerContainer) {
    this.rootView = rootView;
    this.attachmentsDisplayBar = attachmentsDisplayBar;
    this.attachmentsDisplayContainer = attachmentsDisplayContainer;
    this.bottomControlBar = bottomControlBar;
    this.imagePreviewOverlay = imagePreviewOverlay;
    this.messageAboutPatientIcon = messageAboutPatientIcon;
    this.messageAboutPatientName = messageAboutPatientName;
    this.messageWithPatientIcon = messageWithPatientIcon;
    this.messageWithPatientName = messageWithPatientName;
    this.messagesAboutPatientHolder = messagesAboutPatientHolder;
    this.messagesAwayClock = messagesAwayClock;
    this.messagesAwayMessage = messagesAwayMessage;
    this.messagesComposeBar = messagesComposeBar;
    this.messagesContainer = messagesContainer;
    this.messagesList = messagesList;
    this.messagesNewMessagesChip = messagesNewMessagesChip;
    this.messagesNewMessagesText = messagesNewMessagesText;
    this.messagesRefreshLayout = messagesRefreshLayout;
    this.messagesReopenBar = messagesReopenBar;
    this.messagesReopenButton = messagesReopenButton;
    this.messagesTitleHolder = messagesTitleHolder;
    this.messagesTitleName = messagesTitleName;
    this.messagesWithOrAboutPatientBarHolder = messagesWithOrAboutPatientBarHolder;
    this.messagesWithPatientHolder = messagesWithPatientHolder;
    this.patientDisclaimer = patientDisclaimer;
    this.patientDisclaimerContainer = patientDisclaimerContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's own layout_ attributes get no
    // LayoutParams until a container supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root; parent, if given, only
    // supplies LayoutParams, and attaching is done below.
    View root = inflater.inflate(R.layout.messages_layout, parent, false);
    // A true attachToParent with a null parent makes this addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks twenty-four ids in the order written; id holds the one being tried, so only the first
   * missing view is reported and later ones are never looked up.
   */
  @NonNull
  public static MessagesLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.attachments_display_bar;
      // findChildViewById returns null when no view carries the id; the result is cast to the
      // declared type, so a view of another class throws ClassCastException instead of taking the
      // break.
      HorizontalScrollView attachmentsDisplayBar = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDisplayBar == null) {
        break missingId;
      }

      id = R.id.attachments_display_container;
      LinearLayout attachmentsDisplayContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDisplayContainer == null) {
        break missingId;
      }

      id = R.id.bottom_control_bar;
      RelativeLayout bottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlBar == null) {
        break missingId;
      }

      id = R.id.imagePreviewOverlay;
      FrameLayout imagePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewOverlay == null) {
        break missingId;
      }

      id = R.id.message_about_patient_icon;
      ImageView messageAboutPatientIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageAboutPatientIcon == null) {
        break missingId;
      }

      id = R.id.message_about_patient_name;
      TextView messageAboutPatientName = ViewBindings.findChildViewById(rootView, id);
      if (messageAboutPatientName == null) {
        break missingId;
      }

      id = R.id.message_with_patient_icon;
      ImageView messageWithPatientIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageWithPatientIcon == null) {
        break missingId;
      }

      id = R.id.message_with_patient_name;
      TextView messageWithPatientName = ViewBindings.findChildViewById(rootView, id);
      if (messageWithPatientName == null) {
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

      id = R.id.messages_away_message;
      TextView messagesAwayMessage = ViewBindings.findChildViewById(rootView, id);
      if (messagesAwayMessage == null) {
        break missingId;
      }

      id = R.id.messages_compose_bar;
      // Looked up as a plain View because the nested binding, not this class, decides the type it
      // must have.
      View messagesComposeBar = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeBar == null) {
        break missingId;
      }
      // Runs before the remaining outer lookups. MessagesComposeBarBinding.bind does its own
      // checks, and if one of the compose bar's children is missing it throws with that child's
      // id, so this method's id is not used for the message. It also needs the included view to be
      // a LinearLayout.
      MessagesComposeBarBinding binding_messagesComposeBar = MessagesComposeBarBinding.bind(messagesComposeBar);

      // The container is the root itself, so no lookup; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      RelativeLayout messagesContainer = (RelativeLayout) rootView;

      id = R.id.messages_list;
      ScrollingListView messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.messages_newMessagesChip;
      LinearLayout messagesNewMessagesChip = ViewBindings.findChildViewById(rootView, id);
      if (messagesNewMessagesChip == null) {
        break missingId;
      }

      id = R.id.messages_newMessagesText;
      TextView messagesNewMessagesText = ViewBindings.findChildViewById(rootView, id);
      if (messagesNewMessagesText == null) {
        break missingId;
      }

      id = R.id.messages_refresh_layout;
      SwipeRefreshLayout messagesRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesRefreshLayout == null) {
        break missingId;
      }

      id = R.id.messages_reopen_bar;
      LinearLayout messagesReopenBar = ViewBindings.findChildViewById(rootView, id);
      if (messagesReopenBar == null) {
        break missingId;
      }

      id = R.id.messages_reopen_button;
      TextView messagesReopenButton = ViewBindings.findChildViewById(rootView, id);
      if (messagesReopenButton == null) {
        break missingId;
      }

      id = R.id.messages_title_holder;
      LinearLayout messagesTitleHolder = ViewBindings.findChildViewById(rootView, id);
      if (messagesTitleHolder == null) {
        break missingId;
      }

      id = R.id.messages_title_name;
      TextView messagesTitleName = ViewBindings.findChildViewById(rootView, id);
      if (messagesTitleName == null) {
        break missingId;
      }

      id = R.id.messages_with_or_about_patient_bar_holder;
      LinearLayout messagesWithOrAboutPatientBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (messagesWithOrAboutPatientBarHolder == null) {
        break missingId;
      }

      id = R.id.messages_with_patient_holder;
      LinearLayout messagesWithPatientHolder = ViewBindings.findChildViewById(rootView, id);
      if (messagesWithPatientHolder == null) {
        break missingId;
      }

      id = R.id.patient_disclaimer;
      TextView patientDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (patientDisclaimer == null) {
        break missingId;
      }

      id = R.id.patient_disclaimer_container;
      LinearLayout patientDisclaimerContainer = ViewBindings.findChildViewById(rootView, id);
      if (patientDisclaimerContainer == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups found a view; the compose bar is passed as its
      // binding, and the root is passed twice, as rootView and messagesContainer.
      return new MessagesLayoutBinding((RelativeLayout) rootView, attachmentsDisplayBar,
          attachmentsDisplayContainer, bottomControlBar, imagePreviewOverlay, messageAboutPatientIcon,
          messageAboutPatientName, messageWithPatientIcon, messageWithPatientName,
          messagesAboutPatientHolder, messagesAwayClock, messagesAwayMessage,
          binding_messagesComposeBar, messagesContainer, messagesList, messagesNewMessagesChip,
          messagesNewMessagesText, messagesRefreshLayout, messagesReopenBar, messagesReopenButton,
          messagesTitleHolder, messagesTitleName, messagesWithOrAboutPatientBarHolder,
          messagesWithPatientHolder, patientDisclaimer, patientDisclaimerContainer);
    }
    // getResourceName turns the id into a package:id/entry name and throws
    // Resources.NotFoundException for an id these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if both messages_list and patient_disclaimer were absent, only messages_list is
    // named, because it is checked first; the message ends in id/messages_list.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
