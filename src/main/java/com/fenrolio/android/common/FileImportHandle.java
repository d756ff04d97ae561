/*
 * Wraps a file already on the device; with treatAsLocalFile it is used directly as the local file,
 * otherwise importLocally copies it like any other content.
 */
package com.fenrolio.android.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileImportHandle extends ContentImportHandle {
    private File remoteFile;

    public FileImportHandle(File f) {
        this(f, false);
    }

    public FileImportHandle(File f, boolean treatAsLocalFile) {
        this.remoteFile = f;

        // Setting the local file makes importLocally skip the copy and hand back this same file.
        if (treatAsLocalFile) {
            setLocalFile(this.remoteFile);
        }
    }

    @Override
    public File getFile() {
        // Prefers the imported copy, falling back to the original file.
        final File lf = getLocalFile();

        if (lf != null) {
            return lf;
        }

        return remoteFile;
    }

    @Override
    protected InputStream getInputStream(Context c) {
        try {
            return new FileInputStream(remoteFile);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    @Override
    protected String getFileExtension(Context c) {
        if (remoteFile != null) {
            final String path = remoteFile.getAbsolutePath();
            // For /files/photo.jpg this returns ".jpg", dot included. A file name without a dot
            // gives null.
            final int index = path.lastIndexOf(".");

            // index > 0 rejects a dot at the very start, and the separator check ignores dots in
            // directory names: for /dir.v2/file the dot sits at 4, before the separator at 7, so
            // null is returned.
            if (index > 0 && index > path.lastIndexOf(File.separatorChar)) {
                return path.substring(index);
            }
        }
        return null;
    }

    @Override
    public boolean needsImport() {
        return false;
    }
}
