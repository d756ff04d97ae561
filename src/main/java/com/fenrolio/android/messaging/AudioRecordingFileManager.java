/*
 * Manages voice recording files under the app's files directory. New recordings get unique names
 * in a temp subdirectory, and save moves them up into the recordings directory under the same
 * name. The first temp-file request starts a background purge of other files left in the temp
 * directory. TempFile wraps one temp file and remembers where it was saved.
 */
package com.fenrolio.android.messaging;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.io.IOUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AudioRecordingFileManager {

    private final File recordingsDir;
    private final File recordingsTemp;

    /**
     * Set only after the purge finishes on the IO thread, so requests made before then each start
     * another purge.
     */
    private boolean hasPurgedTemp;

    public AudioRecordingFileManager(Context context) {
        this.recordingsDir = new File(context.getFilesDir(), "AudioRecordings");
        this.recordingsTemp = new File(recordingsDir, "temp");
        this.recordingsTemp.mkdirs();
    }

    public TempFile getTempFile(String extension) {
        File file = new File(recordingsTemp, PMDUtils.getUniqueFilename(extension));

        if (!hasPurgedTemp) {
            // The file just handed out is excluded so the purge cannot delete a recording that is
            // starting now.
            Threading.runIoWork(() -> purgeTemp(file));
        }

        return new TempFile(file);
    }

    /**
     * Keeps the file name, so the saved file is the recordings directory plus the temp file's
     * name.
     */
    public File save(File audioTempFile) throws IOException {
        File savedFile = new File(recordingsDir, audioTempFile.getName());
        try {
            FileUtils.moveFile(audioTempFile, savedFile);
        }
        catch (IOException e) {
            throw new IOException("Failed to save audio recording", e);
        }

        return savedFile;
    }

    private void purgeTemp(File currentFile) {

        for (File file : recordingsTemp.listFiles()) {
            if (!file.equals(currentFile)) {
                new TempFile(file).deleteTemp();
            }
        }

        hasPurgedTemp = true;
    }

    public class TempFile {

        private final File temp;
        private File saved;

        private TempFile(File temp) {
            this.temp = temp;
        }

        public File getTempFile() {
            return temp;
        }

        /**
         * Saves at most once: later calls return the same file. Returns null if the temp file is
         * gone and was never saved.
         */
        public File save() throws IOException {
            if (saved == null && temp.exists()) {
                saved = AudioRecordingFileManager.this.save(temp);
            }
            return saved;
        }

        public void deleteTemp() {
            try {
                IOUtils.deleteViaShell(temp, false);
            } catch (IOException e) {
                temp.delete();
            }
        }
    }
}
