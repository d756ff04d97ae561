/*
 * Binds the messages_audio_hint layout, whose root FrameLayout is the only view exposed, with no
 * child lookups. inflate builds the view and bind wraps it, so messagesAudioHint and getRoot
 * return the same object.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;

public final class MessagesAudioHintBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same FrameLayout as rootView, not to a child of it.
   */
  @NonNull
  public final FrameLayout messagesAudioHint;

  private MessagesAudioHintBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout messagesAudioHint) {
    this.rootView = rootView;
    this.messagesAudioHint = messagesAudioHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesAudioHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesAudioHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.messages_audio_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesAudioHintBinding bind(@NonNull View rootView) {
    // Despite the NonNull annotation, a null root is checked here and fails at once with the
    // message "rootView", instead of failing later inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the view with this id, so it is cast directly instead of being searched for; a
    // root that is not a FrameLayout throws ClassCastException.
    FrameLayout messagesAudioHint = (FrameLayout) rootView;

    // Both constructor arguments are the same view, cast twice.
    return new MessagesAudioHintBinding((FrameLayout) rootView, messagesAudioHint);
  }
}
