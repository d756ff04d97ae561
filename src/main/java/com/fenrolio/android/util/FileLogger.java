/*
 * Writes log messages to a ring of four rotating chunk files in app-private storage, and can join
 * them into one export file for sharing. Each level method stamps its arguments with the current
 * time and queues them. A background thread started by the constructor wakes when notified or
 * every 200 ms and calls flush, which drains the queue under outputLock and appends formatted
 * lines to the current chunk. When a chunk would pass its size limit, write moves to the next
 * index, saves it in shared preferences and truncates that file, so the oldest chunk is
 * overwritten. export and shareLogs read the chunks back oldest first.
 */
package com.fenrolio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.raizlabs.coreutils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileLogger implements Logger {

    private static final int VERSION = 2;
    /**
     * Total budget across all chunks: 2 * 1024 * 1024 = 2097152.
     */
    private static final long MAX_TOTAL_BYTES = 1024 * 1024 * 2;
    private static final int NUM_BUFFER_FILES = 4;
    /**
     * Per-chunk limit: 2097152 / 4 = 524288. write compares the running length against this before
     * each message.
     */
    private static final long BYTES_PER_BUFFER = MAX_TOTAL_BYTES / NUM_BUFFER_FILES;
    private static final String LOG_TAG = "FileLogger";
    private static final String PREFS_NAME = "FileLoggerPrefs";
    private static final String PREFS_KEY_CURRENT_INDEX = "currentIndex";
    private static final String DIRECTORY_NAME = "FileLogger";
    private static final String DIRECTORY_NAME_EXPORTS = "exports";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("M/d/yy H:mm:ss.SSS");
    /**
     * This format stops at whole seconds, so two exports in the same second get the same file
     * name, and export deletes and recreates that file.
     */
    private static final DateFormat DATE_FORMAT_EXPORT_FILENAME = new SimpleDateFormat("MM-dd-yy H-mm-ss");

    /**
     * This method can be called anywhere and will dispatch a share intent to the user to share the log file. Will return
     * false if logging isn't enabled for some reason for the share action to be taken.
     */
    public static boolean shareLogs(Context context) {
        // Returns false and does nothing when no FileLogger singleton exists. A true result only
        // means the export was scheduled, not that a chooser was shown.
        if (Singletons.getFileLogger() == null || !enabled()) {
            return false;
        }

        Threading.runOnUiThread(() -> Toast.makeText(context, "Exporting...", Toast.LENGTH_SHORT).show());
        // The export does file I/O, so it runs as IO work, while the toast and the chooser are
        // shown on the UI thread.
        Threading.runIoWork(() -> {
            File logFile = Singletons.getFileLogger().export();
            // export returns null only when the export file cannot be created, and then nothing is
            // shared.
            if (logFile != null) {
                // The authority is the package name plus ".provider". getUriForFile needs a
                // FileProvider with that authority whose paths cover the exports directory.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", logFile);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI for this share.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Threading.runOnUiThread(() -> context.startActivity(Intent.createChooser(sharingIntent, "Share logs to:")));
            }
        });

        return true;
    }

    /**
     * Chunk files are named by index alone, e.g. index 2 gives "LogChunk2", so the same four names
     * are reused on every rotation.
     */
    private static String getFileNameForIndex(int index) {
        return "LogChunk" + index;
    }

    /**
     * Holds one log call. time is taken when the call is made, so a queued message keeps its call
     * time even if it is written later.
     */
    private static class LogMessage {
        String prefix;
        String tag;
        String msg;
        long time;
        Throwable throwable;

        public LogMessage(String prefix, String tag, String msg, long time, Throwable throwable) {
            this.prefix = prefix;
            this.tag = tag;
            this.msg = msg;
            this.time = time;
            this.throwable = throwable;
        }
    }

    /**
     * Hands messages from calling threads to the writer thread, and also serves as the monitor for
     * its wait and notify.
     */
    private final ConcurrentLinkedQueue<LogMessage> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Index 0 to 3 of the chunk being appended. It is saved to preferences so a restart resumes in
     * the same chunk.
     */
    private int currentFileIndex;
    /**
     * Guards currentFileOut, currentLength, currentFileIndex and the chunk files during writing,
     * rotation and export.
     */
    private final Object outputLock = new Object();
    /**
     * Lets only one export create and fill an export file at a time.
     */
    private final Object exportLock = new Object();
    private File logDirectory;
    private FileWriter currentFileOut;
    /**
     * Characters written to the current chunk, header included, counted with String.length().
     */
    private long currentLength;
    /**
     * Set after a write failure is reported and cleared by the next successful write, so a run of
     * failures is reported once.
     */
    private boolean hasLoggedWriteError;
    private SharedPreferences prefs;

    public FileLogger(Context context) {
        this.logDirectory = new File(context.getFilesDir(), DIRECTORY_NAME);
        logDirectory.mkdirs();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Resumes the chunk that was current in the last run and opens it for append, so its
        // earlier lines are kept.
        currentFileIndex = prefs.getInt(PREFS_KEY_CURRENT_INDEX, 0);
        openFile(currentFileIndex, true);

        // This message is queued before the writer thread exists and is written at that thread's
        // first flush.
        info(LOG_TAG, "Started up");

        // Delete any lingering export files
        File exports = new File(logDirectory, DIRECTORY_NAME_EXPORTS);
        // Export files left from earlier runs are removed here. A failure is logged through this
        // logger and startup continues.
        if (exports.exists()) {
            try {
                IOUtils.deleteViaShell(exports, true);
            } catch (IOException e) {
                error(LOG_TAG, "Failed to cleanup exports", e);
            }
        }

        // The writer thread loops forever. When the queue is empty it waits up to 200 ms, or until
        // print notifies, then flushes. So queued messages are written even if a notification is
        // missed.
        new Thread(() -> {
            for (;;) {
                if (messageQueue.isEmpty()) {
                    synchronized (messageQueue) {
                        try {
                            messageQueue.wait(200L);
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    }
                }

                flush();
            }
        }, "FileLogger Write Thread").start();
    }

    /**
     * Flushes and closes any current writer first, and clears the field even if closing fails.
     * With append false the chunk is deleted and the length reset to 0; otherwise counting starts
     * from the existing file size. Each opening writes a header whose length is added to
     * currentLength. If opening fails, currentFileOut stays null, and later writes report the
     * error through onLogWriteError.
     */
    private void openFile(int index, boolean append) {
        synchronized (outputLock) {
            if (currentFileOut != null) {
                try {
                    currentFileOut.flush();
                    currentFileOut.close();
                } catch (IOException e) {
                    PMDUtils.logWarning(e, "Failed to close existing logger output");
                }
                finally {
                    currentFileOut = null;
                }
            }

            File newFile = new File(logDirectory, getFileNameForIndex(index));
            if (!append) {
                newFile.delete();
                currentLength = 0;
            }
            else {
                currentLength = newFile.length();
            }

            try {
                currentFileOut = new FileWriter(newFile, append);

                // The header marks every startup and rotation inside the chunk, so both show up in
                // an export.
                String header = String.format(
                        Locale.US,
                        "\n\n-----%s Opening logger output. Version:%d | AppVersionCode:%d | AppVersionName:%s\n",
                        getTimeString(),
                        VERSION,
                        PMDUtils.APP_VERSION_CODE,
                        "16.0.1"
                );
                currentFileOut.write(header);
                currentLength += header.length();
            }
            catch (IOException e) {
                PMDUtils.logWarning(e, "Failed to open new file output");
            }
        }
    }

    /**
     * Creates a copy of all log files in the order they were written and saves it to a file. This file should be
     * synced externally and deleted. If the file already exists, it will be deleted and recreated.
     */
    public File export() {
        // Export files go into an "exports" subdirectory. This local name hides the field, so the
        // chunks are found below through this.logDirectory.
        File logDirectory = new File(this.logDirectory, DIRECTORY_NAME_EXPORTS);
        logDirectory.mkdirs();
        String fileName = "PMDLogs-" + DATE_FORMAT_EXPORT_FILENAME.format(System.currentTimeMillis()) + ".txt";
        File exportFile = new File(logDirectory, fileName);
        // exportLock keeps two exports from creating and writing the same file at once.
        synchronized (exportLock) {
            if (exportFile.exists()) {
                exportFile.delete();
            }

            try {
                exportFile.createNewFile();
            }
            catch (IOException e) {
                PMDUtils.logWarning(e, "Failed to create file for log export");
                return null;
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(exportFile);

                // Write the bytes in the order they were written to, so it's human readable.
                synchronized (outputLock) {
                    // Holding outputLock stops the writer thread from appending or rotating during
                    // the copy; log calls just queue meanwhile. Chunks are visited oldest first,
                    // ending with the current one. With currentFileIndex 1, start is -2, and
                    // (start + i + 4) % 4 gives 2, 3, 0, 1. Adding 4 keeps the operand
                    // non-negative, so % never yields a negative index.
                    int start = currentFileIndex - NUM_BUFFER_FILES + 1;

                    for (int i = 0; i < NUM_BUFFER_FILES; ++i) {
                        int fileIndex = (start + i + NUM_BUFFER_FILES) % NUM_BUFFER_FILES;
                        File sourceFile = new File(this.logDirectory, getFileNameForIndex(fileIndex));
                        // Chunks that were never created, as before the first few rotations, are
                        // skipped.
                        if (sourceFile.exists()) {
                            IOUtils.copyStream(new FileInputStream(sourceFile), out);
                        }
                    }
                }

                out.flush();
            }
            catch (FileNotFoundException e) {
                // Return whatever was exported so far
            }
            catch (IOException e) {
                // Return whatever was exported so far
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        // Ignore
                    }
                }
            }

            // Returned even after a copy failure, so the file may hold only part of the logs.
            return exportFile;
        }
    }

    /**
     * Each level maps to a one-letter prefix, V, D, I, W or E, written before the tag. These calls
     * only queue the message and return.
     */
    @Override
    public void verbose(String tag, String msg) {
        print("V", tag, msg);
    }

    @Override
    public void verbose(String tag, String msg, Throwable throwable) {
        print("V", tag, msg, throwable);
    }

    @Override
    public void debug(String tag, String msg) {
        print("D", tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Throwable throwable) {
        print("D", tag, msg, throwable);
    }

    @Override
    public void info(String tag, String msg) {
        print("I", tag, msg);
    }

    @Override
    public void info(String tag, String msg, Throwable throwable) {
        print("I", tag, msg, throwable);
    }

    @Override
    public void warning(String tag, String msg) {
        print("W", tag, msg);
    }

    @Override
    public void warning(String tag, String msg, Throwable throwable) {
        print("W", tag, msg, throwable);
    }

    @Override
    public void error(String tag, String msg) {
        print("E", tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        print("E", tag, msg, throwable);
    }

    /**
     * Drains the queue under outputLock, so no rotation or export can interleave. Being public, it
     * lets a caller push pending messages to disk on its own thread.
     */
    public void flush() {
        synchronized (outputLock) {
            // Pull messages off the queue until it's empty
            for (;;) {
                LogMessage msg = messageQueue.poll();
                if (msg == null) {
                    break;
                }

                write(msg);
            }

            // Now that the queue is empty, if we can flush, do so
            if (currentFileOut != null) {
                try {
                    currentFileOut.flush();
                } catch (IOException e) {
                    onLogWriteError(e);
                }
            }

        }
    }

    private void print(String prefix, String tag, String msg, Throwable throwable) {
        print(new LogMessage(prefix, tag, msg, System.currentTimeMillis(), throwable));
    }

    private void print(String prefix, String tag, String msg) {
        print(new LogMessage(prefix, tag, msg, System.currentTimeMillis(), null));
    }

    private void print(LogMessage message) {
        // The empty check comes before the add, so only a message that lands in an empty queue
        // triggers a notify. Otherwise the writer is busy or will find it after its timed wait.
        boolean signalNeeded = messageQueue.isEmpty();
        messageQueue.add(message);

        if (signalNeeded) {
            // if the queue was empty before we added the message, we need to notify all so it knows to flush
            synchronized (messageQueue) {
                // notifyAll must be called while holding the queue's monitor, or it throws
                // IllegalMonitorStateException.
                messageQueue.notifyAll();
            }
        }
    }

    private void write(LogMessage logMessage) {
        String throwableString = logMessage.throwable != null ? '\n' + PMDUtils.printStackTrace(logMessage.throwable) : "";
        // Lines look like "<time> I\FileLogger: Started up", with the stack trace on the following
        // lines when a throwable is given. The backslash is escaped in the format string.
        String fullMessage = String.format(
                "%s %s\\%s: %s%s\n",
                DATE_FORMAT.format(logMessage.time),
                logMessage.prefix,
                logMessage.tag,
                logMessage.msg,
                throwableString
        );

        synchronized (outputLock) {
            // Reached when openFile could not open a writer; the message is dropped after the
            // error report.
            if (currentFileOut == null) {
                onLogWriteError(new IllegalStateException("Trying to write logs, but no log output available"));
                return;
            }

            int newLength = fullMessage.length();
            // Rotation happens before the write, so a line never spans two chunks. For example, at
            // 524200 characters a 100-character line gives 524300 > 524288 and goes to a fresh
            // chunk. A line longer than the limit still goes whole into its own chunk.
            if (currentLength + newLength > BYTES_PER_BUFFER) {
                openNextFile();
            }

            try {
                currentFileOut.write(fullMessage);
                // Flushed per line, so each message reaches the file before the next is handled.
                // currentLength grows only after a successful write.
                currentFileOut.flush();
                currentLength += newLength;
                hasLoggedWriteError = false;
            }
            catch (IOException e) {
                // Only a warning here, and only once until a write succeeds again.
                if (!hasLoggedWriteError) {
                    PMDUtils.logWarning(e, "Failed to write to logs");
                    hasLoggedWriteError = true;
                }
            }
        }
    }

    /**
     * Reports through PMDUtils once per run of failures, until a successful write clears
     * hasLoggedWriteError.
     */
    private void onLogWriteError(Throwable throwable) {
        if (!hasLoggedWriteError) {
            PMDUtils.logErrorOnProdButCrashDebug(throwable, "Failed to write to logs");
            hasLoggedWriteError = true;
        }

    }

    private void openNextFile() {
        // We're already in the lock
        synchronized (outputLock) {
            // Index 3 wraps to 0. The new index is saved with commit before that chunk is
            // truncated, so a restart appends to the chunk now being filled. Java monitors are
            // reentrant, so taking outputLock again from inside write is allowed.
            currentFileIndex = (currentFileIndex + 1) % NUM_BUFFER_FILES;
            prefs.edit().putInt(PREFS_KEY_CURRENT_INDEX, currentFileIndex).commit();
            openFile(currentFileIndex, false);
        }
    }

    private String getTimeString() {
        return DATE_FORMAT.format(System.currentTimeMillis());
    }

    public static boolean enabled() {
        return true;
    }
}
