package com.fenrolio.android.util;

import com.fenrolio.android.singletons.Singletons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Releases what a piece of work leaves behind: Closeables are closed and Files are deleted, in the
 * order given. Every item is attempted; a failed close or delete is logged, not thrown. Nulls are
 * skipped.
 */
public class CleanupUtils {
    private static final String LOG_TAG = "CleanupUtils";

    public static void cleanUp(Object... items) {
        if (items == null) {
            return;
        }

        for (Object item : items) {
            if (item instanceof Closeable) {
                try {
                    ((Closeable) item).close();
                } catch (IOException e) {
                    log("Could not close " + item, e);
                }
            } else if (item instanceof File) {
                File file = (File) item;
                if (file.exists() && !file.delete()) {
                    log("Could not delete " + file.getAbsolutePath(), null);
                }
            }
        }
    }

    private static void log(String message, Throwable throwable) {
        Logger logger = Singletons.getLogger();
        if (logger == null) {
            return;
        }
        if (throwable == null) {
            logger.warning(LOG_TAG, message);
        } else {
            logger.warning(LOG_TAG, message, throwable);
        }
    }
}
