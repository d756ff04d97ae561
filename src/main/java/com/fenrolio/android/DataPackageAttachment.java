/*
 * Carries what is needed to load one message attachment into a MessagesAdapter row: the row's
 * holder, the message and local attachment ids, the file path and size, a status, and a shared LRU
 * cache of bitmap and string pairs keyed by file path. isStillOnScreen reports whether the holder
 * still shows the message the package was made for.
 */
package com.fenrolio.android;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.data.AttachmentStatus;

public final class DataPackageAttachment {

    public DataPackageAttachment(
        long localAttachmentId,
        MessagesAdapter.ViewHolder viewHolder,
        final long messageId,
        PMDAttachmentUtils.AttachmentContainer attachmentField,
        final String filepath,
        final LruCache<String, Pair<Bitmap, String>> memoryCache,
        long pSizeInBytes,
        final AttachmentStatus pAttachmentStatus) {
        this.localAttachmentId = localAttachmentId;
        this.attachmentField = attachmentField;
        this.filepath = filepath;
        this.viewHolder = viewHolder;
        this.messageId = messageId;
        this.memoryCache = memoryCache;
        this.sizeInBytes = pSizeInBytes;
        this.attachmentStatus = pAttachmentStatus;
    }

    private final MessagesAdapter.ViewHolder viewHolder;
    private final long messageId;
    private final long localAttachmentId;
    private final PMDAttachmentUtils.AttachmentContainer attachmentField;
    private final String filepath;
    private final LruCache<String, Pair<Bitmap, String>> memoryCache;
    private final long sizeInBytes;
    /**
     * The only non-final field, so the status can change after construction through
     * setAttachmentStatus.
     */
    private AttachmentStatus attachmentStatus;

    public final boolean isStillOnScreen() {
        // A recycled holder may show another message: with messageId 10 and the holder now bound
        // to message 12 this returns false, and a holder with no message also gives false.
        return viewHolder.getMessage() != null && messageId == viewHolder.getMessage().getId();
    }

    /**
     * Reads and writes go to the cache passed in, keyed by filepath, so packages for the same path
     * see each other's entries.
     */
    public Pair<Bitmap, String> getFromCache() {
        return memoryCache.get(filepath);
    }

    public void updateCache(final Pair<Bitmap, String> thumbnailPathAndMimeType) {
        memoryCache.put(filepath, thumbnailPathAndMimeType);
    }

    public final long getMessageId() {
        return messageId;
    }

    public final long getLocalAttachmentId() {
        return localAttachmentId;
    }

    public final PMDAttachmentUtils.AttachmentContainer getAttachmentField() {
        return attachmentField;
    }

    public String getFilepath() {
        return filepath;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public AttachmentStatus getAttachmentStatus() {
        return attachmentStatus;
    }

    public void setAttachmentStatus(AttachmentStatus pAttachmentStatus) {
        attachmentStatus = pAttachmentStatus;
    }
}
