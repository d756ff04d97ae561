package com.fenrolio.android.video;

import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.util.CallParticipantData;
import com.twilio.video.AudioTrack;
import com.twilio.video.VideoTrack;

/**
 * Handles binding observables to the participant video view holder
 */
public class ParticipantVideoViewBinding {

    // The current participant we are bound to
    private CallParticipant currentParticipant;

    // The view holder we are binding to
    private ParticipantVideoViewHolder viewHolder;

    // The binding handle for the video track
    private VideoTrackBinding videoBinding;

    // The binding handle for the audio track
    private AudioTrackBinding audioBinding;

    // The subscription to the name observer
    private Subscription nameSubscription;

    public ParticipantVideoViewBinding(ParticipantVideoViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Binding objects stay in place after cleanup; their cleanedUp flags make any UI posts still
     * queued do nothing.
     */
    public void cleanup() {

        if (videoBinding != null) {
            videoBinding.cleanup();
        }

        if (audioBinding != null) {
            audioBinding.cleanup();
        }

        if (nameSubscription != null) {
            nameSubscription.unsubscribe();
            nameSubscription = null;
        }
    }

    public void bindParticipant(CallParticipant participant) {

        // Reference comparison: rebinding the same participant keeps the existing subscriptions
        // and view state.
        if (currentParticipant != participant) {

            // If we have a previous binding, we need to clean up
            cleanup();

            // Check if we have a valid new binding
            if (participant != null) {

                // Configure an observer for the video track
                videoBinding = new VideoTrackBinding(participant.observeVideoTrack());

                // Configure an observer for the audio track
                audioBinding = new AudioTrackBinding(participant.observeAudioTrack());

                // Configure an observer for the name change
                nameSubscription = participant.observeParticipantData().subscribe((CallParticipantData data) -> {
                    // A null data event is ignored and the shown name stays.
                    if (data == null) {
                        return;
                    }
                    // The text is always set on the UI thread, whichever thread emits.
                    Threading.runOnUiThread(() -> viewHolder.getNameView().setText(data.getDisplayName()));
                });

                // Set the initial values on the view
                Threading.runOnUiThread(() -> {

                    // Initialize the name of the participant on the UI
                    viewHolder.getNameView().setText(participant.getDisplayName());

                    // Mute status
                    if (audioBinding == null || audioBinding.currentAudioTrack == null || !audioBinding.currentAudioTrack.isEnabled()) {
                        // If no audio track has been set when this runs, the view shows muted
                        // until an audio event sets the real state.
                        viewHolder.showMuted();
                    }
                    else {
                        viewHolder.hideMuted();
                    }
                });
            }

            // If we don't have a binding, set the view holder to name mode and default fields
            else {

                // A null participant leaves a blank name, the name page shown and no mute
                // indicator.
                Threading.runOnUiThread(() -> {

                    // Default the name view to be blank
                    viewHolder.getNameView().setText("");
                    viewHolder.showName();

                    // Default muted view to be unmuted
                    viewHolder.hideMuted();
                });
            }

            // Set our current participant record
            currentParticipant = participant;
        }
    }

    /**
     * Inner class for handling the current binding for a video track
     */

    private class VideoTrackBinding {

        // The subscription to the video observer
        private Subscription videoSubscription;

        // The current video track we are bound to
        private VideoTrack currentVideoTrack;

        /**
         * Guards currentVideoTrack and cleanedUp between cleanup and the UI-thread handler.
         */
        private final Object lock = new Object();

        /**
         * Once true it stays true, so queued track events are dropped and no sink is added after
         * cleanup.
         */
        private boolean cleanedUp = false;

        /**
         * Sets up a new binding for the given video observable
         */
        public VideoTrackBinding(Observable<VideoTrack> videoTrackObservable) {
            videoSubscription = videoTrackObservable.subscribe(this::onVideoTrackChanged);
        }

        /**
         * Cleans up the current binding to the video event source
         */
        public void cleanup() {
            synchronized (lock) {
                cleanedUp = true;

                if (videoSubscription != null) {
                    videoSubscription.unsubscribe();
                }

                if (currentVideoTrack != null) {
                    currentVideoTrack.removeSink(viewHolder.getVideoView());
                    // Clears the last frame so it does not stay on the view after unbinding.
                    viewHolder.getVideoView().clearImage();
                }
            }
        }

        /**
         * Handle receiving a new video track event
         */
        private void onVideoTrackChanged(VideoTrack newVideoTrack) {
            // Sink changes and flipper switches always happen on the UI thread.
            Threading.runOnUiThread(() -> {
                synchronized (lock) {

                    if (cleanedUp) {
                        return;
                    }

                    // Remove any previous bound video track
                    if (currentVideoTrack != null) {
                        // The old sink is removed first so the view is never a sink of two tracks
                        // at once.
                        currentVideoTrack.removeSink(viewHolder.getVideoView());
                    }

                    currentVideoTrack = newVideoTrack;

                    // Bind to the new video track or show no video state
                    if (currentVideoTrack != null) {
                        currentVideoTrack.addSink(viewHolder.getVideoView());
                        viewHolder.showVideo();
                    }
                    else {
                        // A null track switches to the name page.
                        viewHolder.showName();
                    }
                }
            });
        }
    }

    /**
     * Inner class for handling the current binding for an audio track
     */

    private class AudioTrackBinding {

        // The subscription to the audio track event observer
        private Subscription audioSubscription;

        // The current audio track bound
        private AudioTrack currentAudioTrack;

        private final Object lock = new Object();

        /**
         * Once set, later audio events no longer touch the mute view; cleanup itself leaves the
         * view as it is.
         */
        private boolean cleanedUp = false;

        /**
         * Sets up a new binding for the audio track given
         */
        public AudioTrackBinding(Observable<AudioTrack> audioTrackObservable) {
            this.audioSubscription = audioTrackObservable.subscribe(this::onAudioTrackChanged);
        }

        /**
         * Cleans up the current binding
         */
        public void cleanup() {
            synchronized (lock) {
                cleanedUp = true;

                if (audioSubscription != null) {
                    audioSubscription.unsubscribe();
                }
            }
        }

        /**
         * Handles an audio track changed event
         */
        private void onAudioTrackChanged(AudioTrack newAudioTrack) {
            Threading.runOnUiThread(() -> {
                synchronized (lock) {

                    if (cleanedUp) {
                        return;
                    }

                    // Switch the track reference
                    currentAudioTrack = newAudioTrack;

                    // Handle changing into the mute state
                    if (currentAudioTrack == null || !currentAudioTrack.isEnabled()) {

                        // A missing track and a disabled track both show as muted.
                        viewHolder.showMuted();

                    }

                    // Handle changing into an unmuted state
                    else {

                        viewHolder.hideMuted();
                    }
                }
            });
        }
    }
}
