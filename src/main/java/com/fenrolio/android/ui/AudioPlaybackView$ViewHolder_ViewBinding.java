/*
 * Looks up the five playback controls by resource id inside the source view and stores them on the
 * holder's fields. unbind later nulls those same fields, so the holder stops referring to the
 * views.
 */
package com.fenrolio.android.ui;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class AudioPlaybackView$ViewHolder_ViewBinding implements Unbinder {
  private AudioPlaybackView.ViewHolder target;

  public AudioPlaybackView$ViewHolder_ViewBinding(AudioPlaybackView.ViewHolder target,
      View source) {
    this.target = target;

    // Butter Knife's required lookup throws when the id is absent from the source view, and the
    // quoted text names the field in that error.
    target.pause = Utils.findRequiredView(source, R.id.view_audioPlayback_pause, "field 'pause'");
    target.play = Utils.findRequiredView(source, R.id.view_audioPlayback_play, "field 'play'");
    // The typed lookups also cast the found view, to SeekBar here and TextView below, and fail if
    // the view is of another type.
    target.bar = Utils.findRequiredViewAsType(source, R.id.view_audioPlayback_bar, "field 'bar'", SeekBar.class);
    target.currentTime = Utils.findRequiredViewAsType(source, R.id.view_audioPlayback_currentTime, "field 'currentTime'", TextView.class);
    target.totalTime = Utils.findRequiredViewAsType(source, R.id.view_audioPlayback_totalTime, "field 'totalTime'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioPlaybackView.ViewHolder target = this.target;
    // A second unbind throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pause = null;
    target.play = null;
    target.bar = null;
    target.currentTime = null;
    target.totalTime = null;
  }
}
