/*
 * Records microphone audio as AAC in an MPEG-4 temp file, routing through a Bluetooth headset's
 * SCO link when a headset is connected. start picks a temp file, then waits for any SCO attempt to
 * finish, which may happen later on an IO thread, before doStart creates the recorder. stop or
 * cancel may arrive meanwhile; they clear starting, so a late doStart does nothing. stateLock
 * guards the recorder, the output file and the starting flag. The nested BluetoothHeadsetHelper
 * holds a BooleanLock that is locked while SCO is starting and unlocked once the attempt finishes.
 */
package com.fenrolio.android.messaging;

import android.content.Context;
import android.media.MediaRecorder;

import com.fenrolio.android.common.BluetoothHeadsetStateHelper;
import com.fenrolio.android.common.BooleanLock;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;

import java.io.IOException;

public class AudioRecordingHelper {

    private final Context context;
    private final AudioRecordingFileManager fileManager;
    private final Object stateLock = new Object();
    private MediaRecorder recorder;
    private AudioRecordingFileManager.TempFile outputFile;

    private final BluetoothHeadsetHelper bluetoothHeadsetHelper;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, used only for getRuntimeMillis.
     */
    private long startTime, endTime;
    /**
     * True from start until stop or cancel; lets doStart skip creating a recorder when the user
     * stopped before the headset was ready.
     */
    private boolean starting;

    public AudioRecordingHelper(Context context, AudioRecordingFileManager fileManager) {
        this.context = context.getApplicationContext();
        this.fileManager = fileManager;
        this.bluetoothHeadsetHelper = new BluetoothHeadsetHelper(context);
    }

    public BluetoothHeadsetHelper getBluetoothHeadsetHelper() {
        return bluetoothHeadsetHelper;
    }

    /**
     * Starts the SCO connection ahead of start so it may already be up when recording begins.
     */
    public void prepare() {
        bluetoothHeadsetHelper.prepare();
    }

    public void start(final StartListener startListener) {

        synchronized (stateLock) {

            starting = true;

            outputFile = fileManager.getTempFile(".m4a");

            // The callback runs right away on this thread when no headset is connected, or later
            // on an IO thread once the SCO attempt ends.
            bluetoothHeadsetHelper.awaitReadyToRecord(new Delegate<Boolean>() {
                @Override
                public void execute(Boolean connected) {
                    // A failed SCO link is reported, but recording still goes ahead.
                    if (!connected && startListener != null) {
                        startListener.onBluetoothHeadsetFailed();
                    }
                    doStart(startListener);
                }
            });
        }
    }

    private void doStart(StartListener startListener) {
        synchronized (stateLock) {

            if (!starting) {
                return;
            }

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getTempFile().getAbsolutePath());

            try {
                recorder.prepare();
                recorder.start();
                startTime = System.currentTimeMillis();
                if (startListener != null) {
                    startListener.onStarted();
                }
            }
            catch (IOException e) {

                PMDUtils.logError(
                        new IOException("Error preparing audio recording", e),
                        "Error preparing audio recording"
                );

                if (startListener != null) {
                    startListener.onStartFailed();
                }
            }
        }
    }

    /**
     * Returns the temp file only if MediaRecorder.stop succeeded; stop throws when no valid audio
     * was captured, such as when stopped right after starting. Returns null if no recorder was
     * ever created.
     */
    public AudioRecordingFileManager.TempFile stop() {
        synchronized (stateLock) {

            starting = false;
            bluetoothHeadsetHelper.stop();

            if (recorder != null) {
                boolean saved;
                try {
                    recorder.stop();
                    saved = true;
                }
                catch (Exception ignored) {
                    saved = false;
                }

                recorder.release();
                recorder = null;
                endTime = System.currentTimeMillis();

                if (saved) {
                    return outputFile;
                }
            }

            return null;
        }
    }

    /**
     * Any exception is swallowed; the temp file is deleted and both times reset to 0, so
     * getRuntimeMillis then returns 0.
     */
    public void cancel() {
        synchronized (stateLock) {
            starting = false;
            bluetoothHeadsetHelper.stop();

            try {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    }
                    catch (Exception ignored) {}
                    recorder.release();
                    recorder = null;
                    startTime = endTime = 0;
                }

                if (outputFile != null) {
                    outputFile.deleteTemp();
                    outputFile = null;
                }
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * While recording this is time elapsed so far; afterwards it is the final length. Started at
     * 1000 and stopped at 4500 gives 3500.
     */
    public long getRuntimeMillis() {
        if (recorder != null) {
            return System.currentTimeMillis() - startTime;
        }
        else {
            return endTime - startTime;
        }
    }

    public interface StartListener {

        void onStarted();

        void onStartFailed();

        void onBluetoothHeadsetFailed();
    }

    public static class BluetoothHeadsetHelper {

        private final BluetoothHeadsetStateHelper stateHelper;
        private final BooleanLock recordingReadyLock = new BooleanLock();

        BluetoothHeadsetHelper(Context context) {
            // Starting SCO locks the readiness lock, so waiters block until onScoState reports the
            // attempt finished.
            stateHelper = new BluetoothHeadsetStateHelper(context.getApplicationContext()) {

                @Override
                protected void onStartSco() {
                    synchronized (stateHelper.getStateLock()) {
                        recordingReadyLock.lock();
                    }
                }
            };
        }

        public BluetoothHeadsetStateHelper getStateHelper() {
            return stateHelper;
        }

        void prepare() {
            stateHelper.startSco(this::onScoState);
        }

        /**
         * With a headset connected, SCO is started and the result reported from an IO thread;
         * otherwise the callback gets true at once on the calling thread.
         */
        void awaitReadyToRecord(final Delegate<Boolean> callback) {
            synchronized (stateHelper.getStateLock()) {
                if (stateHelper.isConnected()) {
                    prepare();
                    // Report once the SCO connection attempt has finished
                    Threading.runIoWork(() -> {
                        recordingReadyLock.awaitUnlock();
                        callback.execute(stateHelper.isScoConnected());
                    });
                    return;
                }
            }

            callback.execute(true);
        }

        void stop() {
            stateHelper.stopSco();
        }

        /**
         * Unlocks waiters when the SCO attempt has finished, whatever its outcome, and locks again
         * for any other state.
         */
        private void onScoState(BluetoothHeadsetStateHelper.ScoState scoState) {
            if (scoState.isFinished()) {
                recordingReadyLock.unlock();
            }
            else {
                recordingReadyLock.lock();
            }
        }
    }
}
