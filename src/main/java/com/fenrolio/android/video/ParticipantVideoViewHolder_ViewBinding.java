/*
 * Butter Knife binding for ParticipantVideoViewHolder: the constructor fills the holder's fields
 * from the view tree, and unbind sets them back to null.
 */
package com.fenrolio.android.video;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;
import com.twilio.video.VideoView;

public class ParticipantVideoViewHolder_ViewBinding implements Unbinder {
  private ParticipantVideoViewHolder target;

  public ParticipantVideoViewHolder_ViewBinding(ParticipantVideoViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or has the wrong type. mutedView uses a
    // plain lookup and may be null.
    target.flipper = Utils.findRequiredViewAsType(source, R.id.Calling_ParticipantVideo_Flipper, "field 'flipper'", ViewFlipper.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.Calling_ParticipantVideo_Video, "field 'videoView'", VideoView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.Calling_ParticipantVideo_Name, "field 'nameView'", TextView.class);
    target.mutedView = source.findViewById(R.id.Calling_ParticipantVideo_Muted);
  }

  @Override
  public void unbind() {
    ParticipantVideoViewHolder target = this.target;
    // Works only once. A second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flipper = null;
    target.videoView = null;
    target.nameView = null;
    target.mutedView = null;
  }
}
