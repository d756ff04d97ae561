/*
 * Gives typed access to the views of the messages_compose_bar layout, so callers reach them
 * through fields instead of repeated id lookups. Either inflate overload builds the layout and
 * passes its root to bind. bind looks up each required child by id, stops at the first one absent
 * and throws naming it. The root must be a LinearLayout and is stored twice: as the private
 * rootView returned by getRoot, and as the public messagesComposeBar field. Every field is final
 * and set once by the private constructor, so a binding does not change after bind returns.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.AudioPlaybackView;

public final class MessagesComposeBarBinding implements ViewBinding {
  /**
   * Root view of the layout, returned by getRoot; bind stores the same object here and in
   * messagesComposeBar.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout messagesComposeAudioContainer;

  @NonNull
  public final View messagesComposeAudioRecordingDot;

  @NonNull
  public final TextView messagesComposeAudioRecordingTime;

  /**
   * Not a looked-up child: bind assigns the root itself here, so this is the same LinearLayout as
   * getRoot().
   */
  @NonNull
  public final LinearLayout messagesComposeBar;

  @NonNull
  public final EditText messagesComposeBox;

  @NonNull
  public final ImageButton messagesComposeClear;

  @NonNull
  public final ViewFlipper messagesComposeFlipper;

  @NonNull
  public final ImageButton messagesComposePhotoButton;

  /**
   * Typed as the app's AudioPlaybackView, so the view under messages_compose_playbackContainer
   * must be that class or bind fails with a ClassCastException.
   */
  @NonNull
  public final AudioPlaybackView messagesComposePlaybackContainer;

  @NonNull
  public final ImageView messagesComposeReleaseToCancel;

  @NonNull
  public final ImageButton messagesComposeSendButton;

  @NonNull
  public final FrameLayout messagesComposeVoiceButton;

  @NonNull
  public final View messagesComposeVoiceButtonFill;

  @NonNull
  public final FrameLayout messagesComposeVoiceButtonPressed;

  /**
   * Private, so bind is the only way in, and it calls this only after every lookup succeeded, so
   * no argument is null.
   */
  private MessagesComposeBarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout messagesComposeAudioContainer,
      @NonNull View messagesComposeAudioRecordingDot,
      @NonNull TextView messagesComposeAudioRecordingTime, @NonNull LinearLayout messagesComposeBar,
      @NonNull EditText messagesComposeBox, @NonNull ImageButton messagesComposeClear,
      @NonNull ViewFlipper messagesComposeFlipper,
      @NonNull ImageButton messagesComposePhotoButton,
      @NonNull AudioPlaybackView messagesComposePlaybackContainer,
      @NonNull ImageView messagesComposeReleaseToCancel,
      @NonNull ImageButton messagesComposeSendButton,
      @NonNull FrameLayout messagesComposeVoiceButton, @NonNull View messagesComposeVoiceButtonFill,
      @NonNull FrameLayout messagesComposeVoiceButtonPressed) {
    this.rootView = rootView;
    this.messagesComposeAudioContainer = messagesComposeAudioContainer;
    this.messagesComposeAudioRecordingDot = messagesComposeAudioRecordingDot;
    this.messagesComposeAudioRecordingTime = messagesComposeAudioRecordingTime;
    this.messagesComposeBar = messagesComposeBar;
    this.messagesComposeBox = messagesComposeBox;
    this.messagesComposeClear = messagesComposeClear;
    this.messagesComposeFlipper = messagesComposeFlipper;
    this.messagesComposePhotoButton = messagesComposePhotoButton;
    this.messagesComposePlaybackContainer = messagesComposePlaybackContainer;
    this.messagesComposeReleaseToCancel = messagesComposeReleaseToCancel;
    this.messagesComposeSendButton = messagesComposeSendButton;
    this.messagesComposeVoiceButton = messagesComposeVoiceButton;
    this.messagesComposeVoiceButtonFill = messagesComposeVoiceButtonFill;
    this.messagesComposeVoiceButtonPressed = messagesComposeVoiceButtonPressed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesComposeBarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build LayoutParams for the root from, so the
    // root's own layout_ attributes are dropped until a container supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesComposeBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so inflate returns the layout root rather than parent;
    // parent, when given, only supplies the root's LayoutParams, and attaching happens below.
    View root = inflater.inflate(R.layout.messages_compose_bar, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent this addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required id in a fixed order; id holds the one being tried, so on failure it names
   * exactly the view that was missing and later ids are never looked up.
   */
  @NonNull
  public static MessagesComposeBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.messages_compose_audioContainer;
      // findChildViewById returns null when no view carries this id; the result is cast to the
      // declared type, so a view of another class throws ClassCastException instead of taking the
      // break.
      LinearLayout messagesComposeAudioContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeAudioContainer == null) {
        break missingId;
      }

      id = R.id.messages_compose_audioRecordingDot;
      View messagesComposeAudioRecordingDot = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeAudioRecordingDot == null) {
        break missingId;
      }

      id = R.id.messages_compose_audioRecordingTime;
      TextView messagesComposeAudioRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeAudioRecordingTime == null) {
        break missingId;
      }

      // The bar is the root, so there is no lookup and no null check; the cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout messagesComposeBar = (LinearLayout) rootView;

      id = R.id.messages_compose_box;
      EditText messagesComposeBox = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeBox == null) {
        break missingId;
      }

      id = R.id.messages_compose_clear;
      ImageButton messagesComposeClear = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeClear == null) {
        break missingId;
      }

      id = R.id.messages_compose_flipper;
      ViewFlipper messagesComposeFlipper = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeFlipper == null) {
        break missingId;
      }

      id = R.id.messages_compose_photo_button;
      ImageButton messagesComposePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposePhotoButton == null) {
        break missingId;
      }

      id = R.id.messages_compose_playbackContainer;
      AudioPlaybackView messagesComposePlaybackContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposePlaybackContainer == null) {
        break missingId;
      }

      id = R.id.messages_compose_releaseToCancel;
      ImageView messagesComposeReleaseToCancel = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeReleaseToCancel == null) {
        break missingId;
      }

      id = R.id.messages_compose_send_button;
      ImageButton messagesComposeSendButton = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeSendButton == null) {
        break missingId;
      }

      id = R.id.messages_compose_voiceButton;
      FrameLayout messagesComposeVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeVoiceButton == null) {
        break missingId;
      }

      id = R.id.messages_compose_voiceButtonFill;
      View messagesComposeVoiceButtonFill = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeVoiceButtonFill == null) {
        break missingId;
      }

      id = R.id.messages_compose_voiceButtonPressed;
      FrameLayout messagesComposeVoiceButtonPressed = ViewBindings.findChildViewById(rootView, id);
      if (messagesComposeVoiceButtonPressed == null) {
        break missingId;
      }

      // Reached only when all thirteen child lookups found a view; the root is passed twice, as
      // rootView and as messagesComposeBar.
      return new MessagesComposeBarBinding((LinearLayout) rootView,
          messagesComposeAudioContainer, messagesComposeAudioRecordingDot,
          messagesComposeAudioRecordingTime, messagesComposeBar, messagesComposeBox,
          messagesComposeClear, messagesComposeFlipper, messagesComposePhotoButton,
          messagesComposePlaybackContainer, messagesComposeReleaseToCancel,
          messagesComposeSendButton, messagesComposeVoiceButton, messagesComposeVoiceButtonFill,
          messagesComposeVoiceButtonPressed);
    }
    // getResourceName turns the numeric id into a full name of the form package:id/entry, and
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout lacking the clear button gives a message ending in
    // id/messages_compose_clear; the type is NullPointerException even though nothing was
    // dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
