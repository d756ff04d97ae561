/*
 * Imports content behind a content or file URI, reading it through the content resolver and naming
 * the copy after the URI's MIME type.
 */
package com.fenrolio.android.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentUriImportHandle extends ContentImportHandle {
    private Uri uri;

    public ContentUriImportHandle(Uri u) {
        this.uri = u;
    }

    @Override
    protected InputStream getInputStream(Context c) {
        try {
            // A FileNotFoundException yields null, which importLocally treats as a failed import.
            return c.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    @Override
    protected String getFileExtension(Context c) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(c.getContentResolver().getType(uri));

        // When the resolver reports no usable MIME type for a file URI, the extension comes from
        // the path instead; substring(1) strips the dot that getFileExtensionFromFile adds.
        if (TextUtils.isEmpty(extension) && uri.getScheme().equals("file")) {
            try {
                final File f = new File(uri.getPath());
                extension = getFileExtensionFromFile(f).substring(1);
            } catch (Exception e) {
                PMDUtils.logWarning(e, "Couldn't load an extension from a file scheme URI");
            }
        }

        if (!TextUtils.isEmpty(extension)) {
            return "." + extension;
        } else {
            String message = "Couldn't find extension for URI - using nothing. URI was: "+uri;
            // Returns an empty extension rather than null once the problem is logged.
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException(message), message);
            return "";
        }
    }

    @Override
    public boolean needsImport() {
        return true;
    }
}
