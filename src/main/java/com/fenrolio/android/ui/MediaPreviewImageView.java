/*
 * Shows a media thumbnail with a status overlay on top of it. A FrameLayout inflates its layout in
 * every constructor, and a nested ViewHolder keeps the image view plus a ViewFlipper whose
 * children are the status views. Callers set the picture through loadImage or clearImage and pick
 * a status through the show methods, which switch the flipper's displayed child and make it
 * visible. hideStatus hides the overlay without changing which child is selected. Image and status
 * are set separately, except that showUploading also hides the image.
 */
package com.fenrolio.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.util.Pair;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenrolio.android.R;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;

import java.io.File;

/**
 * View that shows an image/thumbnail with an overlay for its various statuses.
 */
public class MediaPreviewImageView extends FrameLayout {

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MediaPreviewImageView");
    private static final int MAX_DIMENSION_NONE = -1;
    /**
     * Created by init() in every constructor, so the public methods use it without null checks.
     */
    private ViewHolder viewHolder;

    public MediaPreviewImageView(@NonNull final Context context) {
        super(context);
        init();
    }

    public MediaPreviewImageView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaPreviewImageView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public MediaPreviewImageView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // attachToRoot is true, so the inflated views become children of this view, where the
        // ViewHolder then looks them up.
        LayoutInflater.from(getContext()).inflate(R.layout.view_media_preview_image_view, this, true);
        viewHolder = new ViewHolder(this);
    }

    /**
     * The pair's second element picks the path. When it ends in ".gif" (case-sensitive, so
     * "clip.gif" matches but "clip.GIF" does not), that file is played through Glide as an
     * animated GIF; otherwise the first element, the bitmap, is shown directly. The pair itself
     * must not be null.
     */
    public void loadImage(final Pair<Bitmap, String> thumbnail) {
        if(thumbnail.second != null && thumbnail.second.endsWith(".gif")) {
            viewHolder.image.setVisibility(VISIBLE);
            try {
                // Exceptions thrown while the request is built are logged and swallowed; failures
                // during the load itself reach the listener instead.
                Glide.with(getContext())
                        .load(new File(thumbnail.second))
                        .asGif()
                        .error(R.drawable.pa_image_rectangle)
                        .listener(new RequestListener<File, GifDrawable>() {
                            @Override
                            public boolean onException(final Exception e,
                                                       final File model,
                                                       final Target<GifDrawable> target,
                                                       final boolean isFirstResource) {
                                // Returning false lets Glide go on and show the error drawable set
                                // above.
                                logger.error("onException", e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final GifDrawable resource, final File model, final Target<GifDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                                // Returning false leaves Glide to place the GIF into the image
                                // view as usual.
                                return false;
                            }
                        })
                        .into(viewHolder.image);
            } catch(Exception exception) {
                logger.error("glide error", exception);
            }
        } else {
            // Clearing cancels any GIF request still pending on this view, so it cannot finish
            // later and replace the bitmap set next.
            Glide.clear(viewHolder.image);
            viewHolder.image.setImageBitmap(thumbnail.first);
            viewHolder.image.setVisibility(VISIBLE);
        }
    }

    public void clearImage() {
        viewHolder.image.setImageBitmap(null);
        // GONE, unlike INVISIBLE, also frees the space the image took in the layout.
        viewHolder.image.setVisibility(GONE);
    }

    public void showLoading() {
        viewHolder.showLoading();
    }

    public void showDownloading() {
        viewHolder.showDownloading();
    }

    public void showUploading() {
        // INVISIBLE keeps the image's space; this is the only status method that touches the
        // image.
        viewHolder.image.setVisibility(View.INVISIBLE);
        viewHolder.showUploading();
    }

    public void showPlay() {
        viewHolder.showPlay();
    }

    public void showRetry() {
        viewHolder.showRetry();
    }

    public void showTapToDownload() {
        viewHolder.showTapToDownload();
    }

    public void showNonRenderable(@NonNull final Context context,
                                  @NonNull final String filePath) {
        // The icon's drawable id comes from ThumbnailFileExtension.fromFilePath on the given path,
        // and the flipper is switched to it only after the drawable is set.
        viewHolder.nonRenderable.setImageDrawable(
                AppCompatResources.getDrawable(
                        context,
                        PatientAttachmentUtils
                                .ThumbnailFileExtension
                                .fromFilePath(filePath, true, false)));
        viewHolder.showNonRenderable();
    }

    public void hideStatus() {
        // INVISIBLE rather than GONE, so the overlay keeps its place in the layout; the selected
        // child is left as it was.
        viewHolder.hideOverlay();
    }

    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        /**
         * Position of each status view among the flipper's children, looked up from the bound
         * views rather than fixed numbers so the layout can order them freely; indexOfChild gives
         * -1 for a view that is not a direct child of the flipper.
         */
        private final int indexDownloading;
        private final int indexLoading;
        private final int indexUploading;
        private final int indexPlay;
        private final int indexRetry;
        private final int indexTapToDownload;
        private final int indexNonRenderable;

        @BindView(R.id.mediaPreviewImageView_image) ImageView image;
        @BindView(R.id.mediaPreviewImageView_overlayFlipper) ViewFlipper overlayFlipper;
        @BindView(R.id.mediaPreviewImageView_downloading) View downloading;
        @BindView(R.id.mediaPreviewImageView_loading) View loading;
        @BindView(R.id.mediaPreviewImageView_uploading) View uploading;
        @BindView(R.id.mediaPreviewImageView_play) View play;
        @BindView(R.id.mediaPreviewImageView_retry) View retry;
        @BindView(R.id.mediaPreviewImageView_tapToDownload) View tapToDownload;
        @BindView(R.id.mediaPreviewImageView_nonRenderable) ImageView nonRenderable;

        public ViewHolder(@NonNull final View view) {
            super(view);

            // This reads overlayFlipper and the status views right after super(view), so their
            // bindings must already be filled in by then.
            indexDownloading = overlayFlipper.indexOfChild(downloading);
            indexLoading = overlayFlipper.indexOfChild(loading);
            indexUploading = overlayFlipper.indexOfChild(uploading);
            indexPlay = overlayFlipper.indexOfChild(play);
            indexRetry = overlayFlipper.indexOfChild(retry);
            indexTapToDownload = overlayFlipper.indexOfChild(tapToDownload);
            indexNonRenderable = overlayFlipper.indexOfChild(nonRenderable);
        }

        /**
         * Every show method takes the same two steps: select the child by its stored index, then
         * make the flipper visible in case hideOverlay hid it.
         */
        void showDownloading() {
            overlayFlipper.setDisplayedChild(indexDownloading);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showLoading() {
            overlayFlipper.setDisplayedChild(indexLoading);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showUploading() {
            overlayFlipper.setDisplayedChild(indexUploading);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showPlay() {
            overlayFlipper.setDisplayedChild(indexPlay);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showTapToDownload() {
            overlayFlipper.setDisplayedChild(indexTapToDownload);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showNonRenderable() {
            overlayFlipper.setDisplayedChild(indexNonRenderable);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void showRetry() {
            overlayFlipper.setDisplayedChild(indexRetry);
            overlayFlipper.setVisibility(VISIBLE);
        }

        void hideOverlay() {
            overlayFlipper.setVisibility(INVISIBLE);
        }
    }
}
