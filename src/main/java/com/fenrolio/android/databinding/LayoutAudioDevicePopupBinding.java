/*
 * Binds the layout_audio_device_popup layout, a LinearLayout root with three child LinearLayouts
 * looked up by the bluetooth, earpiece and speakerphone ids. inflate builds the tree and passes it
 * to bind, which throws a NullPointerException naming the first id not found, so a returned
 * binding has all three set.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class LayoutAudioDevicePopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout audioDevicePopupBluetooth;

  @NonNull
  public final LinearLayout audioDevicePopupEarpiece;

  @NonNull
  public final LinearLayout audioDevicePopupSpeakerphone;

  /**
   * All four parameters share the LinearLayout type, so only their order keeps bluetooth, earpiece
   * and speakerphone in the right fields.
   */
  private LayoutAudioDevicePopupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout audioDevicePopupBluetooth,
      @NonNull LinearLayout audioDevicePopupEarpiece,
      @NonNull LinearLayout audioDevicePopupSpeakerphone) {
    this.rootView = rootView;
    this.audioDevicePopupBluetooth = audioDevicePopupBluetooth;
    this.audioDevicePopupEarpiece = audioDevicePopupEarpiece;
    this.audioDevicePopupSpeakerphone = audioDevicePopupSpeakerphone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAudioDevicePopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAudioDevicePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done by addView, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_audio_device_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAudioDevicePopupBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // A layout lacking audioDevicePopup_earpiece breaks out after the bluetooth lookup, leaving id
    // on the earpiece id and skipping speakerphone.
    missingId: {
      id = R.id.audioDevicePopup_bluetooth;
      LinearLayout audioDevicePopupBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (audioDevicePopupBluetooth == null) {
        break missingId;
      }

      id = R.id.audioDevicePopup_earpiece;
      LinearLayout audioDevicePopupEarpiece = ViewBindings.findChildViewById(rootView, id);
      if (audioDevicePopupEarpiece == null) {
        break missingId;
      }

      id = R.id.audioDevicePopup_speakerphone;
      LinearLayout audioDevicePopupSpeakerphone = ViewBindings.findChildViewById(rootView, id);
      if (audioDevicePopupSpeakerphone == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the view passed to bind is not a
      // LinearLayout.
      return new LayoutAudioDevicePopupBinding((LinearLayout) rootView,
          audioDevicePopupBluetooth, audioDevicePopupEarpiece, audioDevicePopupSpeakerphone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
