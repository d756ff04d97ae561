/*
 * Binds the banner ViewHolder's text field to its TextView on construction and clears it on
 * unbind, following the ButterKnife Unbinder contract.
 */
package com.fenrolio.android;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TelehealthPermissionsBannerView$ViewHolder_ViewBinding implements Unbinder {
  private TelehealthPermissionsBannerView.ViewHolder target;

  @UiThread
  public TelehealthPermissionsBannerView$ViewHolder_ViewBinding(
      TelehealthPermissionsBannerView.ViewHolder target, View source) {
    this.target = target;

    // Throws if the source has no view with this id or that view is not a TextView, naming the
    // field in the message.
    target.textView = Utils.findRequiredViewAsType(source, R.id.view_telehealthPermissionsBanner_text, "field 'textView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TelehealthPermissionsBannerView.ViewHolder target = this.target;
    // A second unbind throws, because the target reference is dropped after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
