/*
 * Wires MediaPreviewImageView.ViewHolder to its layout: the constructor finds each of the nine
 * views by id under the source view and stores it in the matching holder field, and unbind clears
 * those fields again. Each lookup throws if the id is absent, and the typed lookups also check the
 * view's class, so a layout change that drops or retypes one of these views fails at bind time.
 */
package com.fenrolio.android.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class MediaPreviewImageView$ViewHolder_ViewBinding implements Unbinder {
  private MediaPreviewImageView.ViewHolder target;

  public MediaPreviewImageView$ViewHolder_ViewBinding(MediaPreviewImageView.ViewHolder target,
      View source) {
    this.target = target;

    // The quoted field name is used only in the exception message when the lookup fails.
    target.image = Utils.findRequiredViewAsType(source, R.id.mediaPreviewImageView_image, "field 'image'", ImageView.class);
    target.overlayFlipper = Utils.findRequiredViewAsType(source, R.id.mediaPreviewImageView_overlayFlipper, "field 'overlayFlipper'", ViewFlipper.class);
    target.downloading = Utils.findRequiredView(source, R.id.mediaPreviewImageView_downloading, "field 'downloading'");
    target.loading = Utils.findRequiredView(source, R.id.mediaPreviewImageView_loading, "field 'loading'");
    target.uploading = Utils.findRequiredView(source, R.id.mediaPreviewImageView_uploading, "field 'uploading'");
    target.play = Utils.findRequiredView(source, R.id.mediaPreviewImageView_play, "field 'play'");
    target.retry = Utils.findRequiredView(source, R.id.mediaPreviewImageView_retry, "field 'retry'");
    target.tapToDownload = Utils.findRequiredView(source, R.id.mediaPreviewImageView_tapToDownload, "field 'tapToDownload'");
    target.nonRenderable = Utils.findRequiredViewAsType(source, R.id.mediaPreviewImageView_nonRenderable, "field 'nonRenderable'", ImageView.class);
  }

  @Override
  public void unbind() {
    MediaPreviewImageView.ViewHolder target = this.target;
    // Nulling target before the fields makes a second unbind throw rather than run again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.overlayFlipper = null;
    target.downloading = null;
    target.loading = null;
    target.uploading = null;
    target.play = null;
    target.retry = null;
    target.tapToDownload = null;
    target.nonRenderable = null;
  }
}
