package com.fenrolio.android.messaging;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

/**
 * Process-wide memory cache of message attachment thumbnails, keyed by the attachment's file path.
 * Each entry holds the thumbnail and a file path.
 */
public class MessagingCacheHelper {

    /**
     * Sized like the conversation screens' caches: an eighth of the VM's maximum memory, counted
     * in kilobytes of bitmap data. An entry without a bitmap counts as 0.
     */
    public static final LruCache<String, Pair<Bitmap, String>> attachmentCache =
            new LruCache<String, Pair<Bitmap, String>>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Pair<Bitmap, String> value) {
                    return value.first == null ? 0 : value.first.getByteCount() / 1024;
                }
            };
}
