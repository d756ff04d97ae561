/*
 * Puts a loaded preview bitmap and a transfer status badge on an attachment field, as a Runnable.
 * run does nothing for fields no longer on screen; otherwise it loads the image and lets
 * updateStatus pick the badge.
 */
package com.fenrolio.android;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.ui.MediaPreviewImageView;

public class AttachmentFieldUpdater implements Runnable {

	private final DataPackageAttachment dataPackage;
	private final Pair<Bitmap, String> bitmapPair;
	private final boolean isVideo;

	public static void updateStatus(MediaPreviewImageView imageView, AttachmentStatus attachmentStatus, boolean isVideo) {
		boolean hasStatus = true;
		if (attachmentStatus != null) {
			boolean isError = attachmentStatus == AttachmentStatus.UPLOAD_ERROR;
			// Checks run in order: a finished video transfer shows play, a pending upload shows
			// uploading, and an upload error shows retry and clears the image. Any other status,
			// or null, hides the badge.
			if (isVideo && attachmentStatus.isSuccessfulTransfer()) {
				imageView.showPlay();
			} else if (attachmentStatus == AttachmentStatus.PENDING_UPLOAD) {
				imageView.showUploading();
			} else if (isError) {
				imageView.showRetry();
				imageView.clearImage();
			} else {
				hasStatus = false;
			}
		} else {
			hasStatus = false;
		}
		if (!hasStatus)
			imageView.hideStatus();
	}

	public AttachmentFieldUpdater(DataPackageAttachment dataPackage, Pair<Bitmap, String> bitmapPair, boolean isVideo) {
		this.dataPackage = dataPackage;
		this.bitmapPair = bitmapPair;
		this.isVideo = isVideo;
	}

	@Override
	public void run() {
		if (!dataPackage.isStillOnScreen())
			return;
		MediaPreviewImageView imageView = dataPackage.getAttachmentField().getImageView();
		imageView.loadImage(bitmapPair);

		// The status is applied after loading, so an upload error clears the image that was just
		// loaded.
		AttachmentStatus attachmentStatus = dataPackage.getAttachmentStatus();
		updateStatus(imageView, attachmentStatus, isVideo);
	}

}
