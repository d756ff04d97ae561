/*
 * Wraps a layout whose root view is itself an AudioPlaybackView and gives typed access to it.
 * inflate builds the view tree from the layout resource and hands it to bind. bind casts the root
 * and stores it twice, as the root and as the named field, so both references point at the same
 * object.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenrolio.android.R;
import com.fenrolio.android.ui.AudioPlaybackView;

public final class MessagesListItemAudioBinding implements ViewBinding {
  @NonNull
  private final AudioPlaybackView rootView;

  @NonNull
  public final AudioPlaybackView messagesListItemAudio;

  private MessagesListItemAudioBinding(@NonNull AudioPlaybackView rootView,
      @NonNull AudioPlaybackView messagesListItemAudio) {
    this.rootView = rootView;
    this.messagesListItemAudio = messagesListItemAudio;
  }

  @Override
  @NonNull
  public AudioPlaybackView getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesListItemAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesListItemAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that LayoutInflater returns the inflated view itself and not the
    // parent; any attaching happens on the next lines.
    View root = inflater.inflate(R.layout.messages_list_item_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesListItemAudioBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here. The root itself is the AudioPlaybackView, so a root of any
    // other class throws ClassCastException.
    AudioPlaybackView messagesListItemAudio = (AudioPlaybackView) rootView;

    return new MessagesListItemAudioBinding((AudioPlaybackView) rootView, messagesListItemAudio);
  }
}
