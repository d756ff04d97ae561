/*
 * Adds an audible preview to PMDListPreference. Each tapped entry plays either the system default
 * notification sound or a raw resource named by its entry value, and any dialog button stops and
 * releases the preview. On Android O and later, clicking the preference opens no dialog, and a
 * chosen value is never saved here.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.fenrolio.android.common.PMDUtils;

public class PMDListPreferenceSound extends PMDListPreference {
    /**
     * The entry value that plays the system default notification sound instead of a raw resource.
     */
    static final String DEFAULT = "default";
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;

    public PMDListPreferenceSound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < getEntryValues().length) {
            // Stops the current preview before the next one starts, but keeps the player
            // unreleased.
            stopPreviousSound(false);
            String soundKey = "" + getEntryValues()[selectedIndex];
            if (DEFAULT.equals(soundKey)) {
                playDefaultRington();
            } else {
                // Looks up a raw resource named after the entry value; for example, "harp" finds
                // raw/harp if it exists. A result of 0 means not found, which falls back to the
                // default sound and logs an error.
                int soundResource = getContext().getResources().getIdentifier(soundKey, "raw", getContext().getPackageName());
                if (soundResource > 0) {
                    adjustVolumeIfNecessary();
                    mediaPlayer = MediaPlayer.create(getContext(), soundResource);
                    mediaPlayer.start();
                } else {
                    playDefaultRington();
                    String errorMessage = "Unable to find resource: " + soundKey;
                    PMDUtils.logError(new Exception(errorMessage), errorMessage);
                }
            }
        }
    }

    @Override
    protected void onClick() {
        // Below O, the dialog opens as usual. On O and later, nothing happens here, and the
        // fragment's click listener handles the preference instead.
        if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
            super.onClick();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button ends the preview and frees the player. On O and later, the choice is not
        // passed on, so nothing is saved.
        stopPreviousSound(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.onClick(dialog, which);
        }
    }

    /**
     * False between previews only stops playback; true also releases the player and clears the
     * field. A ringtone is only stopped.
     */
    private void stopPreviousSound(boolean releaseResource) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            if (releaseResource) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        if (ringtone != null) {
            ringtone.stop();
        }
    }

    // Raises a muted media stream to the ring volume so the preview is audible
    private void adjustVolumeIfNecessary() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            // For example, music volume 0 and ring volume 4 set music to 4. Flags 0 show no volume
            // UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING), 0);
        }
    }

    private void playDefaultRington() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Kept in a field so that stopPreviousSound can stop it later.
        ringtone = RingtoneManager.getRingtone(getContext(), notification);
        ringtone.play();
    }
}
