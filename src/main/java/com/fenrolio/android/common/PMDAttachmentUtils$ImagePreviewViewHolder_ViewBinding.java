/*
 * Binds the preview holder's fields by looking up each resource id inside the source view, and
 * clears them again in unbind. The required-view lookups fail with an error naming the quoted
 * field when an id is missing. The typed variants also fail when the found view has another class.
 * Layout edits must therefore keep every id present and of the bound type. unbind works once: it
 * nulls target first, so a second call hits the already-cleared check and throws.
 */
package com.fenrolio.android.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.media3.ui.PlayerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ortiz.touchview.TouchImageView;
import com.fenrolio.android.R;
import com.fenrolio.android.ui.pinchtozoomsupport.SwipeableScrollView;

public class PMDAttachmentUtils$ImagePreviewViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder whose fields are filled; unbind sets this to null, and that null is what marks the
     * binding as cleared.
     */
    private PMDAttachmentUtils.ImagePreviewViewHolder target;

    @UiThread
    public PMDAttachmentUtils$ImagePreviewViewHolder_ViewBinding(PMDAttachmentUtils.ImagePreviewViewHolder target, View source) {
        this.target = target;

        // Fields typed only as View use findRequiredView; the rest are cast to the given class, so
        // an id that points at a different widget type fails here instead of at first use.
        target.imagePreviewOverlay = Utils.findRequiredView(source, R.id.imagePreviewOverlay, "field 'imagePreviewOverlay'");
        target.flipper = Utils.findRequiredViewAsType(source, R.id.imagePreviewOverlay_flipper, "field 'flipper'", ViewFlipper.class);
        target.loading = Utils.findRequiredView(source, R.id.imagePreviewOverlay_loading, "field 'loading'");
        target.imagePreview = Utils.findRequiredViewAsType(source, R.id.imagePreviewOverlay_preview, "field 'imagePreview'", TouchImageView.class);
        target.textContainerPreview = Utils.findRequiredViewAsType(source, R.id.textViewContainer_preview, "field 'textContainerPreview'", ScrollView.class);
        target.textPreview = Utils.findRequiredViewAsType(source, R.id.textView_preview, "field 'textPreview'", TextView.class);
        target.pdfPreview = Utils.findRequiredViewAsType(source, R.id.pdfPagingContainerScrollView_preview, "field 'pdfPreview'", SwipeableScrollView.class);
        target.pdfPagesContainer = Utils.findRequiredViewAsType(source, R.id.pdfPagesContainer, "field 'pdfPagesContainer'", ViewGroup.class);
        target.playerPreview = Utils.findRequiredViewAsType(source, R.id.playerView_preview, "field 'playerPreview'", PlayerView.class);
        target.gifPreview = Utils.findRequiredViewAsType(source, R.id.gif_preview, "field 'gifPreview'", ViewGroup.class);
        target.gifImage = Utils.findRequiredViewAsType(source, R.id.gif_image, "field 'gifImage'", ImageView.class);
        target.gifLoading = Utils.findRequiredView(source, R.id.gif_loading, "field 'gifLoading'");
        target.nonRenderableContainerPreview = Utils.findRequiredViewAsType(source, R.id.nonRenderableContainer_preview, "field 'nonRenderableContainerPreview'", ViewGroup.class);
        target.ok = Utils.findRequiredView(source, R.id.imagePreviewOverlay_ok, "field 'ok'");
        target.cancel = Utils.findRequiredView(source, R.id.imagePreviewOverlay_cancel, "field 'cancel'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PMDAttachmentUtils.ImagePreviewViewHolder target = this.target;
        // Checked before anything is nulled, so a repeated unbind is reported instead of silently
        // passing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field assigned in the constructor is nulled here so the holder stops keeping the
        // views alive; a newly bound field has to be added in both places.
        target.imagePreviewOverlay = null;
        target.flipper = null;
        target.loading = null;
        target.imagePreview = null;
        target.textContainerPreview = null;
        target.textPreview = null;
        target.pdfPreview = null;
        target.pdfPagesContainer = null;
        target.playerPreview = null;
        target.gifPreview = null;
        target.gifImage = null;
        target.gifLoading = null;
        target.nonRenderableContainerPreview = null;
        target.ok = null;
        target.cancel = null;
    }
}
