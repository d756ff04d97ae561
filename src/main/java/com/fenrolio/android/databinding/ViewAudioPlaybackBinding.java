/*
 * Binds the view_audio_playback layout by inflating it straight into a caller-supplied parent and
 * treating that parent as the root. Unlike the other bindings, the root is therefore a plain View,
 * and there is no inflate overload that works without a parent. bind looks up the seek bar, the
 * current and total time text views and the play and pause buttons, and it throws naming the first
 * missing id.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ViewAudioPlaybackBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final SeekBar viewAudioPlaybackBar;

  @NonNull
  public final TextView viewAudioPlaybackCurrentTime;

  @NonNull
  public final ImageButton viewAudioPlaybackPause;

  @NonNull
  public final ImageButton viewAudioPlaybackPlay;

  @NonNull
  public final TextView viewAudioPlaybackTotalTime;

  private ViewAudioPlaybackBinding(@NonNull View rootView, @NonNull SeekBar viewAudioPlaybackBar,
      @NonNull TextView viewAudioPlaybackCurrentTime, @NonNull ImageButton viewAudioPlaybackPause,
      @NonNull ImageButton viewAudioPlaybackPlay,
      @NonNull TextView viewAudioPlaybackTotalTime) {
    this.rootView = rootView;
    this.viewAudioPlaybackBar = viewAudioPlaybackBar;
    this.viewAudioPlaybackCurrentTime = viewAudioPlaybackCurrentTime;
    this.viewAudioPlaybackPause = viewAudioPlaybackPause;
    this.viewAudioPlaybackPlay = viewAudioPlaybackPlay;
    this.viewAudioPlaybackTotalTime = viewAudioPlaybackTotalTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAudioPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required, and it is checked up front so that a null fails with a message naming
    // the parameter rather than somewhere inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so they join parent's tree
    // and bind(parent) can find them among parent's descendants.
    inflater.inflate(R.layout.view_audio_playback, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewAudioPlaybackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups go bar, currentTime, pause, play, totalTime; for example, a layout without the pause
    // button is reported as view_audioPlayback_pause even if play is also absent.
    missingId: {
      id = R.id.view_audioPlayback_bar;
      SeekBar viewAudioPlaybackBar = ViewBindings.findChildViewById(rootView, id);
      if (viewAudioPlaybackBar == null) {
        break missingId;
      }

      id = R.id.view_audioPlayback_currentTime;
      TextView viewAudioPlaybackCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (viewAudioPlaybackCurrentTime == null) {
        break missingId;
      }

      id = R.id.view_audioPlayback_pause;
      ImageButton viewAudioPlaybackPause = ViewBindings.findChildViewById(rootView, id);
      if (viewAudioPlaybackPause == null) {
        break missingId;
      }

      id = R.id.view_audioPlayback_play;
      ImageButton viewAudioPlaybackPlay = ViewBindings.findChildViewById(rootView, id);
      if (viewAudioPlaybackPlay == null) {
        break missingId;
      }

      id = R.id.view_audioPlayback_totalTime;
      TextView viewAudioPlaybackTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (viewAudioPlaybackTotalTime == null) {
        break missingId;
      }

      // rootView is stored as given with no cast, so bind works on any ViewGroup that contains
      // these five ids.
      return new ViewAudioPlaybackBinding(rootView, viewAudioPlaybackBar,
          viewAudioPlaybackCurrentTime, viewAudioPlaybackPause, viewAudioPlaybackPlay,
          viewAudioPlaybackTotalTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
