/*
 * Plays one audio file, first decrypting it to a cache file when asked, and mirrors play state,
 * position and duration onto a bound AudioPlaybackView. The outer class handles the UI side: taps
 * on the view prepare the player, resume and pause start and stop it, a wake lock is held while
 * playing, and a runnable on the UI handler polls the position every 100 ms. The nested
 * MediaPlayerHelper owns the MediaPlayer and the decrypted file behind stateLock. It lets one
 * thread prepare while other callers block on a one-shot lock until that result is known. cleanup
 * disposes the player for good and releases the wake lock.
 */
package com.fenrolio.android.messaging;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.CipherException;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.AudioPlaybackView;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;
import com.raizlabs.coreutils.io.IOUtils;
import com.raizlabs.coreutils.synchronization.OneShotLock;

import java.io.File;
import java.io.IOException;

public class AudioPlaybackHelper {

    private Object tag;
    private final MediaPlayerHelper mediaPlayerHelper;
    private AudioPlaybackView playbackView;
    private final PowerManager.WakeLock wakeLock;

    /**
     * Position polling and the view updates it makes all run on this UI-thread handler.
     */
    private final Handler uiHandler = Threading.getUiHandler();
    /**
     * The repost sits inside the try, so any exception from updatePositionInfo ends the polling
     * loop silently. pause, cleanup and the preparing paths stop it with removeCallbacks.
     */
    private Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updatePositionInfo();
                uiHandler.postDelayed(this, 100);
            }
            catch (Exception ignored) {}
        }
    };

    private PlaybackListener playbackListener;

    /**
     * Unencrypted file, with the context taken from the view, bound to that view straight away.
     */
    public AudioPlaybackHelper(File file, AudioPlaybackView playbackView) {
        this(playbackView.getContext(), file, false);

        bindPlaybackView(playbackView);
    }

    public AudioPlaybackHelper(Context context, File file, boolean encrypted) {
        mediaPlayerHelper = new MediaPlayerHelper(file, encrypted, context);

        // A full wake lock keeps the screen on during playback; ON_AFTER_RELEASE resets the
        // user-activity timer on release, so the screen does not turn off the moment playback
        // pauses.
        wakeLock = context.getSystemService(PowerManager.class)
                .newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                        "pMD:Audio Playback"
                );
    }

    /**
     * The previous view is unbound first so its listener no longer drives this helper. The new
     * view is then brought in line with the player's current state.
     */
    public void bindPlaybackView(final AudioPlaybackView playbackView) {
        unbindPlaybackView();
        this.playbackView = playbackView;

        playbackView.setPlaybackActionListener(new AudioPlaybackView.PlaybackActionListener() {

            // Used when a tap-triggered prepare fails: shows a short toast and records a playback
            // error event.
            private final Delegate<File> defaultErrorHandler = new Delegate<File>() {
                @Override
                public void execute(File file) {
                    Toast.makeText(
                            playbackView.getContext(),
                            R.string.Messages_Audio_FailedToLoadMedia,
                            Toast.LENGTH_SHORT
                    ).show();

                    Singletons.getAnalyticsManager()
                            .getEvents()
                            .messaging()
                            .voiceMemo()
                            .error("playback");
                }
            };

            // Remembers whether audio was playing when the user grabbed the seek bar, so playback
            // resumes after the drag only if it was running before.
            private boolean wasPlaying;

            @Override
            public void onPlayClicked(AudioPlaybackView view) {
                // prepare runs synchronously on the UI thread and returns true at once when
                // already prepared, so onPrepared reinstalls the completion listener on every play
                // tap.
                if(mediaPlayerHelper.prepare(defaultErrorHandler)) {
                    onPrepared();
                    resume();
                }
            }

            @Override
            public void onPauseClicked(AudioPlaybackView view) {
                pause();
            }

            @Override
            public void onUserStartBarTouch(AudioPlaybackView view) {
                wasPlaying = mediaPlayerHelper.isPlaying();
                pause();
            }

            @Override
            public void onUserStopBarTouch(AudioPlaybackView view, int position) {
                // Seeking needs a prepared player; the view is moved to the dropped position first
                // so the bar does not jump back before the next poll.
                if(mediaPlayerHelper.prepare(defaultErrorHandler)) {
                    mediaPlayerHelper.getMediaPlayer().seekTo(position);
                    playbackView.setPlaybackPosition(position);
                    updatePositionInfo();
                    if (wasPlaying) {
                        resume();
                    }
                }
            }
        });

        // When the view is bound while audio is already playing, polling restarts and the pause
        // button shows. Otherwise polling stops and the view shows the last known position, or
        // nothing if no player exists yet.
        if (mediaPlayerHelper.isPlaying()) {
            updatePositionRunnable.run();
            playbackView.showPause();
        }
        else {
            uiHandler.removeCallbacks(updatePositionRunnable);
            playbackView.showPlay();

            if (mediaPlayerHelper.getMediaPlayer() != null) {
                updatePositionInfo();
            }
            else {
                playbackView.clearPositionAndDuration();
            }
        }
    }

    /**
     * Detaches only the listener; the player keeps its state, so a later bind can pick up where
     * this one left off.
     */
    public void unbindPlaybackView() {
        if (playbackView != null) {
            playbackView.setPlaybackActionListener(null);
            playbackView = null;
        }
    }

    /**
     * Prepares on the calling thread, which blocks until decryption and MediaPlayer.prepare
     * finish.
     */
    public void init(ErrorHandler errorHandler) {
        initMediaPlayer(errorHandler);
    }

    /**
     * Does nothing when already prepared. Preparation runs on an IO thread; onPrepared is posted
     * back to the UI thread because it touches the view.
     */
    public void initAsync(final ErrorHandler errorHandler) {
        if (!mediaPlayerHelper.isPrepared()) {
            uiHandler.removeCallbacks(updatePositionRunnable);

            mediaPlayerHelper.prepareAsync(
                    new ErrorHandlerAdapter(errorHandler),
                    new Delegate<Boolean>() {
                        @Override
                        public void execute(Boolean success) {
                            if (success) {
                                Threading.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPrepared();
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * The listener hears of the start before the player does. With no player yet, only the view
     * changes. The isHeld check keeps the reference-counted wake lock at one acquire, so the
     * single release in pause or cleanup frees it.
     */
    public void resume() {
        if (playbackListener != null) {
            playbackListener.onPlaybackStarted(this);
        }

        if (mediaPlayerHelper.getMediaPlayer() != null) {
            mediaPlayerHelper.getMediaPlayer().start();
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        if (playbackView != null) {
            playbackView.showPause();
            updatePositionRunnable.run();
        }
    }

    /**
     * Polling stops first so no further position update lands after the view switches to play.
     */
    public void pause() {
        uiHandler.removeCallbacks(updatePositionRunnable);

        if (mediaPlayerHelper.isPlaying()) {
            mediaPlayerHelper.getMediaPlayer().pause();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (playbackView != null) {
            playbackView.showPlay();
        }
    }

    /**
     * After dispose, every later prepare returns false, so the helper cannot play again.
     */
    public void cleanup() {
        mediaPlayerHelper.dispose();
        uiHandler.removeCallbacks(updatePositionRunnable);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void initMediaPlayer(ErrorHandler errorHandler) {
        if (!mediaPlayerHelper.isPrepared()) {
            uiHandler.removeCallbacks(updatePositionRunnable);

            boolean success = mediaPlayerHelper.prepare(new ErrorHandlerAdapter(errorHandler));
            if (success) {
                onPrepared();
            }
        }
    }

    /**
     * When the file ends, pause resets the button to play and releases the wake lock.
     */
    private void onPrepared() {
        mediaPlayerHelper.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
            }
        });

        if (playbackView != null) {
            updatePositionInfo();
            playbackView.showPlay();
        }
    }

    /**
     * Duration and position are read only from a prepared player, since MediaPlayer rejects these
     * calls in other states.
     */
    private void updatePositionInfo() {
        if (mediaPlayerHelper.getMediaPlayer() != null && mediaPlayerHelper.isPrepared()) {
            playbackView.setDuration(mediaPlayerHelper.getMediaPlayer().getDuration());
            playbackView.setPlaybackPosition(mediaPlayerHelper.getMediaPlayer().getCurrentPosition());
        }
    }

    /**
     * The view passed is whichever one is bound when the error happens, and may be null.
     */
    public interface ErrorHandler {

        void onLoadError(File file, AudioPlaybackView view);
    }

    /**
     * Adapts the caller's ErrorHandler to the Delegate form MediaPlayerHelper expects, adding the
     * bound view at error time.
     */
    private class ErrorHandlerAdapter implements Delegate<File> {

        private final ErrorHandler errorHandler;

        public ErrorHandlerAdapter(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
        }

        @Override
        public void execute(File file) {
            errorHandler.onLoadError(file, playbackView);
        }
    }

    public interface PlaybackListener {

        void onPlaybackStarted(AudioPlaybackHelper audioPlaybackHelper);
    }

    /**
     * Tracks three flags under stateLock: isPreparing while one thread builds the player,
     * isPrepared once it succeeded, and isDisposed, which is terminal.
     */
    private static class MediaPlayerHelper {

        private final File file;
        private final boolean encrypted;
        private final Context context;

        private final Object stateLock = new Object();
        private MediaPlayer mediaPlayer;
        private File decryptedFile;
        private boolean isPrepared, isPreparing, isDisposed;
        private OneShotLock prepareLock;

        MediaPlayerHelper(File file, boolean encrypted, Context context) {
            this.file = file;
            this.encrypted = encrypted;
            this.context = context;
        }

        /**
         * Returns false once disposed and true once prepared, without work. A caller arriving
         * mid-preparation waits for that attempt's outcome instead of starting its own.
         */
        public boolean prepare(Delegate<File> errorHandler) {

            boolean prepared;

            boolean waitForPrepare;
            synchronized (stateLock) {
                if (isDisposed) {
                    return false;
                }
                else if (isPrepared) {
                    return true;
                }

                // The first caller claims the preparation and makes a fresh lock; later callers
                // only record that they must wait.
                waitForPrepare = isPreparing;

                if (!waitForPrepare) {
                    isPreparing = true;
                    prepareLock = new OneShotLock();
                }
            }

            // Another thread is already preparing; wait for its result
            if (waitForPrepare) {
                // Once the preparing thread unlocks, isPrepared holds the outcome of its attempt.
                prepareLock.waitUntilUnlocked();
                return isPrepared;
            }

            // A failed earlier attempt may have left a player and a decrypted file behind; both
            // are dropped before retrying.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            if (decryptedFile != null) {
                decryptedFile.delete();
            }

            mediaPlayer = new MediaPlayer();
            try {
                if (encrypted) {

                    // The copy is written into the shared temp directory and is the file actually
                    // handed to the player.
                    decryptedFile = PMDUtils.decryptToDirectory(context, file.getAbsolutePath(),
                            getDecryptDir(context), null);

                    mediaPlayer.setDataSource(decryptedFile.getAbsolutePath());
                }
                else {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                }

                mediaPlayer.prepare();
                prepared = true;
            }
            catch (IOException e) {

                PMDUtils.logError(new IOException(
                        "Error initializing audio playback media player",
                        e
                ), "Error initializing audio playback media player");

                errorHandler.execute(file);
                prepared = false;
            }
            catch (IllegalStateException e) {
                // dispose releases the player under stateLock, so a dispose during preparation can
                // make prepare throw IllegalStateException; the report inside this block is
                // skipped in that case.
                synchronized (stateLock) {
                    if (!isDisposed) {
                        PMDUtils.logError(new IOException(
                                "Error initializing audio playback media player - State Exception",
                                e
                        ), "Error initializing audio playback media player - State Exception");

                        errorHandler.execute(file);
                    }
                }

                PMDUtils.logError(new IOException(
                        "Error initializing audio playback media player",
                        e
                ), "Error initializing audio playback media player");

                errorHandler.execute(file);
                prepared = false;
            } catch (EncryptionException |
                     CipherException e) {

                PMDUtils.logError(new IOException(
                        "Error initializing audio playback media player - Encryption/Cipher exception",
                        e
                ), "Error initializing audio playback media player - Encryption/Cipher exception");

                errorHandler.execute(file);
                prepared = false;
            } catch (Exception e) {

                PMDUtils.logError(new IOException(
                        "Error initializing audio playback media player - Unknown",
                        e
                ), "Error initializing audio playback media player - Unknown");

                errorHandler.execute(file);
                prepared = false;
            }

            synchronized (stateLock) {

                // If dispose ran while this thread was preparing, dispose again so the player and
                // decrypted file made here are released, and report failure. Java monitors are
                // reentrant, so calling dispose under stateLock is allowed.
                if (isDisposed){
                    dispose();
                    prepared = false;
                }

                this.isPrepared = prepared;
                isPreparing = false;
                // Wakes every caller blocked waiting for this attempt.
                prepareLock.unlock();

                return prepared;
            }
        }

        /**
         * The completion handler runs on the IO thread with the result of prepare, so callers must
         * switch threads before touching views.
         */
        public void prepareAsync(final Delegate<File> errorHandler, final Delegate<Boolean> prepareCompleteHandler) {
            Threading.runIoWork(new Runnable() {
                @Override
                public void run() {
                    boolean success = prepare(errorHandler);
                    if (prepareCompleteHandler != null) {
                        prepareCompleteHandler.execute(success);
                    }
                }
            });
        }

        public MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }

        public boolean isPrepared() {

            boolean prepared;
            synchronized (stateLock) {
                prepared = isPrepared;
            }

            return prepared;
        }

        /**
         * Any exception from a released or broken player is treated as not playing.
         */
        public boolean isPlaying() {
            boolean isPlaying = false;
            synchronized (stateLock) {
                if (isPrepared && mediaPlayer != null) {
                    try {
                        isPlaying = mediaPlayer.isPlaying();
                    } catch (Exception ignored) {}
                }
            }

            return isPlaying;
        }

        /**
         * The decrypted copy is removed through a shell delete, falling back to File.delete if
         * that throws.
         */
        public void dispose() {
            synchronized (stateLock) {

                isDisposed = true;

                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                if (decryptedFile != null) {
                    try {
                        IOUtils.deleteViaShell(decryptedFile, false);
                    } catch (IOException e) {
                        decryptedFile.delete();
                    }
                }
            }
        }

        private static File decryptDir;
        private static final Object decryptDirLock = new Object();
        /**
         * Lazily creates the temp directory with double-checked locking; the first call in a
         * process also clears every file left in it.
         */
        private static File getDecryptDir(Context context) {
            if (decryptDir == null) {
                synchronized (decryptDirLock) {
                    if (decryptDir == null) {
                        decryptDir = new File(context.getCacheDir(), "AudioPlaybackHelperTemp");
                        decryptDir.mkdirs();

                        // Remove decrypted files left over from earlier runs
                        for (File file : decryptDir.listFiles()) {
                            try {
                                IOUtils.deleteViaShell(file, true);
                            } catch (IOException e) {
                                file.delete();
                            }
                        }
                    }
                }
            }

            return decryptDir;
        }
    }
}
