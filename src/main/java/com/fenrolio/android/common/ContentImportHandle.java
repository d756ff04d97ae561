/*
 * Copies content from a source supplied by subclasses into a uniquely named file in the app's
 * files directory and hands the resulting file to a callback. Subclasses provide the input stream
 * and the extension. importLocally does the copy on an IO thread, stores the file in localFile,
 * and straightens JPEG and PNG images according to their EXIF orientation. It then reports the
 * file, or null on failure, on the UI thread. Once localFile is set, later calls reuse it without
 * copying again.
 */
package com.fenrolio.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;
import com.raizlabs.coreutils.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ContentImportHandle {
    private File localFile;
    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ContentImportHandle");

    /**
     * Re-encodes the image in place: a rotation taken from the EXIF orientation is applied when
     * needed, and the orientation tag is then reset to normal so viewers don't rotate it twice.
     * The extension test is a case-sensitive suffix match, so both ".jpeg" and ".jpg" count.
     */
    private static void rotateFileToDefaultOrientation(String extension, File localFile) {
        boolean isJpeg = extension.endsWith("jpeg") || extension.endsWith("jpg");
        boolean isPng = extension.endsWith("png");

        if (isJpeg || isPng) {
            try {
                ExifInterface exif = new ExifInterface(localFile.getAbsolutePath());
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                final int degrees = exifToDegrees(orientation);

                Bitmap source = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                // decodeFile yields null for data it can't decode, in which case the file is left
                // untouched.
                if (source == null) {
                    return;
                }
                boolean reWriteExif = false;
                // For ORIENTATION_ROTATE_90, degrees is 90 and a 4000x3000 bitmap becomes
                // 3000x4000; at 0 degrees the bitmap is only recompressed.
                if (degrees != 0) {
                    reWriteExif = true;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    source = Bitmap.createBitmap(source, 0, 0,
                            source.getWidth(), source.getHeight(), matrix, true);
                }

                FileOutputStream fos = new FileOutputStream(localFile);
                source.compress(isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, fos);
                fos.close();

                if (reWriteExif) {
                    ExifInterface imgToSaveToExif = new ExifInterface(localFile);
                    imgToSaveToExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    imgToSaveToExif.saveAttributes();
                }
            } catch (IOException e) {
                PMDUtils.logError(e);
            }
        }
    }

    public void importLocally(final Context context, final Delegate<File> callback) {
        // A null localFile means no copy exists yet; otherwise the callback runs at once on the
        // caller's thread.
        if (localFile == null) {
            Threading.runIoWork(() -> {
                final String fileExtension = getFileExtension(context);
                File newFile = new File(context.getFilesDir(), PMDUtils.getUniqueFilename(fileExtension));
                // localFile points at the new file before the copy starts and is reset to null on
                // each handled failure path, so the callback sees null when the import failed.
                localFile = newFile;

                try {
                    if (getInputStream(context) == null) {
                        newFile.delete();
                        localFile = null;
                        PMDUtils.logError(new IOException("Failed to copy content locally - InputStream was null"), "Failed to copy content locally - InputStream was null");
                    } else {
                        IOUtils.copyStream(getInputStream(context), new FileOutputStream(newFile));

                        rotateFileToDefaultOrientation(fileExtension, localFile);
                    }
                } catch (FileNotFoundException e) {
                    newFile.delete();
                    localFile = null;
                    PMDUtils.logError(e, "Failed to copy content locally - FileNotFound");
                } catch (SecurityException e) {
                    newFile.delete();
                    localFile = null;
                    PMDUtils.logError(e, "Failed to copy content locally - SecurityException");
                }

                // The callback is posted to the UI thread whether or not the copy succeeded.
                if (callback != null) {
                    Threading.runOnUiThread(() -> {
                        callback.execute(localFile);
                    });
                }
            });
        } else {
            if (callback != null) {
                callback.execute(localFile);
            }
        }
    }

    protected abstract InputStream getInputStream(Context c);
    protected abstract String getFileExtension(Context c);
    public abstract boolean needsImport();

    protected File getLocalFile() {
        return localFile;
    }

    protected void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public File getFile() {
        return localFile;
    }

    /**
     * For /files/a.png this returns ".png".
     */
    protected String getFileExtensionFromFile(File f) {
        return "." + MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
    }

    /**
     * Maps only the three plain rotation values; any other orientation, including mirrored ones,
     * gives 0 and so no rotation.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
