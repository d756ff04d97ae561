/*
 * Looks up the popup's earpiece, speakerphone and Bluetooth option views by id in a source view,
 * stores them on a PopupViewHolder, and clears them again on unbind. A second unbind finds the
 * target already null and throws IllegalStateException.
 */
package com.fenrolio.android.video.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class CallActivity$PopupViewHolder_ViewBinding implements Unbinder {
  private CallActivity.PopupViewHolder target;

  public CallActivity$PopupViewHolder_ViewBinding(CallActivity.PopupViewHolder target, View source) {
    this.target = target;

    target.earpiece = Utils.findRequiredView(source, R.id.audioDevicePopup_earpiece, "field 'earpiece'");
    target.speakerphone = Utils.findRequiredView(source, R.id.audioDevicePopup_speakerphone, "field 'speakerphone'");
    target.bluetooth = Utils.findRequiredView(source, R.id.audioDevicePopup_bluetooth, "field 'bluetooth'");
  }

  @Override
  public void unbind() {
    CallActivity.PopupViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.earpiece = null;
    target.speakerphone = null;
    target.bluetooth = null;
  }
}
