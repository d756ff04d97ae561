/*
 * Wraps one remote call participant and turns the video SDK's listener callbacks into observables
 * that hold the current video and audio track, alongside a per-participant data observable taken
 * from the shared data provider. The constructor stores its collaborators and then calls init,
 * which seeds video from the first remote video track already present and installs the listener.
 * Later subscription, enable and disable events route video through updateVideoForPublication and
 * audio through setAudioTrack or the audio observable directly. Screen sharing is inferred from a
 * video track named "screen" and reported to the media delegate, with the isSharingScreen flag
 * deciding when an end of sharing must be sent. Subscription failures toast the user, log through
 * the delegate and post an error event for the room.
 */
package com.fenrolio.android.video;

import android.content.Context;
import android.widget.Toast;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.video.util.CallParticipantData;
import com.fenrolio.android.video.util.VideoCallEventAsyncTask;
import com.twilio.video.AudioTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoTrack;

import java.util.Objects;

/**
 * Provides access to information related to a Twilio {@link RemoteParticipant}.
 */
public class CallParticipant
{
    /**
     * This interface describes a listener that can listen for changes on an Call Participant
     */
    public interface ParticipantDelegate
    {
        /**
         * Invoked from setVideoTrack only for a non-null track, after the video observable already
         * holds that track.
         */
        void onVideoAdded(CallParticipant participant, VideoTrack videoTrack);
        /**
         * Receives an already formatted message and a Toast length constant; this class always
         * passes Toast.LENGTH_LONG.
         */
        void toast(String message, int length);
        /**
         * Each of the three subscription-failure callbacks calls both logging methods, the second
         * with the listener name as func and the callback name as source.
         */
        void logTwilioException(String description, TwilioException e);
        void logTwilioExceptionToServer(String func, String source, TwilioException e);
    }

    /**
     * Describes a participant's media state, such as their screen share statuses (this can be visual in UI).
     */
    public interface ParticipantMediaDelegate
    {
        /**
         * Sent with true every time a subscribed, enabled track named "screen" is seen, even if
         * sharing was already reported; false is sent only when isSharingScreen was set.
         */
        void onScreenSharingUpdated(String participantIdentity, boolean isScreenSharing);
    }

    /**
     * Matched case-insensitively, so a track named "Screen" or "SCREEN" also counts as a screen
     * share.
     */
    private final String SCREEN_SHARE_TRACK_NAME = "screen";

    /**
     * Both delegates are called without null checks, so callers must pass non-null delegates.
     */
    private ParticipantDelegate participantDelegate;
    private ParticipantMediaDelegate participantMediaDelegate;

    private Context context;
    /**
     * Sole basis of equals and hashCode, and the key used to look this participant up in the
     * provider's data map.
     */
    private String id;
    private String roomName;

    /**
     * Its identity is what isThisParticipant compares callback arguments against.
     */
    private RemoteParticipant remoteParticipant;

    /**
     * Whether this participant's current video track is a screen share (detected via the track name),
     * so that the end of the screen share can be reported.
     */
    private boolean isSharingScreen;

    /**
     * Emits null whenever the provider's map has no entry for this id, which is why both
     * display-name getters fall back to a default.
     */
    private InitializedObservable<CallParticipantData> participantDataObservable;

    /**
     * A null value means no usable video; observers see null both before any track arrives and
     * after one is removed.
     */
    private InitializedObservable<VideoTrack> videoTrackObservable = new InitializedObservable<>(null);

    /**
     * Seeded with null, which onAudioTrackSubscribed relies on to accept the first enabled track.
     */
    private InitializedObservable<AudioTrack> audioTrackObservable = new InitializedObservable<>(null);

    public CallParticipant(
        Context context,
        String roomName,
        String id,
        RemoteParticipant remoteParticipant,
        CallParticipantDataProvider callParticipantDataProvider,
        ParticipantDelegate delegate,
        ParticipantMediaDelegate mediaDelegate)
    {
        this.context = context;
        this.roomName = roomName;
        this.id = id;
        this.remoteParticipant = remoteParticipant;
        this.participantDelegate = delegate;
        this.participantMediaDelegate = mediaDelegate;
        // Derived from the provider's shared map by id, so each later provider update reaches this
        // participant's data observable.
        this.participantDataObservable = callParticipantDataProvider.observeParticipant(id);

        // Runs last because the initial video update may call both delegates, which must already
        // be assigned.
        init();
    }

    protected String getId()
    {
        return id;
    }

    public InitializedObservable<CallParticipantData> observeParticipantData()
    {
        return this.participantDataObservable;
    }

    public InitializedObservable<VideoTrack> observeVideoTrack()
    {
        return this.videoTrackObservable;
    }

    public InitializedObservable<AudioTrack> observeAudioTrack()
    {
        return this.audioTrackObservable;
    }

    /**
     * Ensure we properly initialized video (if it already exists) and add a listener to handle future call participant events.
     */
    private void init()
    {
        // Only the first existing video track is considered; if it is not subscribed and enabled,
        // updateVideoForPublication sets video to null.
        if (!this.remoteParticipant.getRemoteVideoTracks().isEmpty())
        {
            updateVideoForPublication(this.remoteParticipant.getRemoteVideoTracks().get(0));
        }
        // Installed after the initial video check, so subsequent track events for this participant
        // come through the listener below.
        this.remoteParticipant.setListener(remoteParticipantListener);
    }

    public String getDisplayName()
    {
        CallParticipantData data = observeParticipantData().getLast();
        // Returns an empty string when no data is known, whereas getParticipantDisplayName returns
        // "Unknown" for the same case.
        return data != null ? data.getDisplayName() : "";
    }

    protected void setVideoTrack(VideoTrack videoTrack)
    {
        // Emitting before calling the delegate means onVideoAdded observers can already read the
        // new track from the observable.
        videoTrackObservable.onNext(videoTrack);

        if (videoTrack != null)
        {
            this.participantDelegate.onVideoAdded(this, videoTrack);
        }
    }

    protected void setAudioTrack(AudioTrack audioTrack)
    {
        this.audioTrackObservable.onNext(audioTrack);
    }

    protected void onLeave()
    {
        // Both observables receive null, so anything rendering this participant's media sees it
        // cleared.
        setVideoTrack(null);
        setAudioTrack(null);
    }

    protected boolean isThisParticipant(RemoteParticipant possibleParticipant)
    {
        // A null identity on the argument yields false rather than throwing; otherwise identities
        // are compared as strings.
        return possibleParticipant.getIdentity() != null && possibleParticipant.getIdentity().equals(remoteParticipant.getIdentity());
    }

    /**
     * Ensure we properly update video state (including info regarding screen sharing).
     *
     * @param videoPublication The publication containing data pertaining to an attachement's video state.
     */
    private void updateVideoForPublication(RemoteVideoTrackPublication videoPublication)
    {
        // All three conditions must hold; for example a subscribed but disabled publication falls
        // to the else branch, clearing video and ending any screen share.
        if (videoPublication != null && videoPublication.isTrackSubscribed() && videoPublication.isTrackEnabled())
        {
            // getVideoTrack may return null, in which case setVideoTrack emits null and skips
            // onVideoAdded.
            this.setVideoTrack(videoPublication.getVideoTrack());

            // A null track with the name "screen" does not count as sharing, so it goes to the
            // else-if branch instead.
            if (videoPublication.getVideoTrack() != null && SCREEN_SHARE_TRACK_NAME.equalsIgnoreCase(videoPublication.getTrackName()))
            {
                this.participantMediaDelegate.onScreenSharingUpdated(this.remoteParticipant.getIdentity(), true);
                isSharingScreen = true;
            }
            else if (isSharingScreen)
            {
                // A non-screen track replacing a screen share ends the share, e.g. switching from
                // track "screen" to a camera track sends false once.
                this.participantMediaDelegate.onScreenSharingUpdated(this.remoteParticipant.getIdentity(), false);
                isSharingScreen = false;
            }
        }
        else
        {
            // Covers a null publication as well as an unsubscribed or disabled one, so video is
            // always cleared here.
            this.setVideoTrack(null);
            if (isSharingScreen)
            {
                this.participantMediaDelegate.onScreenSharingUpdated(this.remoteParticipant.getIdentity(), false);
                isSharingScreen = false;
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // CallParticipant.
        if (o == null || getClass() != o.getClass()) return false;
        CallParticipant that = (CallParticipant) o;
        // Two wrappers with the same id are equal even if they hold different RemoteParticipant
        // objects.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field as equals, keeping hashed collections consistent.
        return Objects.hash(id);
    }

    /**
     * Display error messages to the user.
     */
    private void toastErrorFormat(String message)
    {
        // The message must hold exactly one %s, which is replaced by the display name or
        // "Unknown".
        String formattedMessage = String.format(message, getParticipantDisplayName());
        participantDelegate.toast(formattedMessage, Toast.LENGTH_LONG);
    }

    private String getParticipantDisplayName()
    {
        CallParticipantData data = observeParticipantData().getLast();
        return data != null ? data.getDisplayName() : "Unknown";
    }

    /**
     * Listen for video, audio and track event changes to help handle video-rendering and to create hooks into future extensions.
     */
    private final RemoteParticipant.Listener remoteParticipantListener = new RemoteParticipant.Listener()
    {
        private final String TAG = "RemoteParticipantListener";

        @Override
        public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication)
        {
            // Publish and unpublish callbacks only log; track state changes only on subscribe,
            // unsubscribe, enable and disable events.
            PMDUtils.logComment(String.format("Remote participant [identity=%s] published audio track, %s", remoteParticipant.getIdentity(), remoteAudioTrackPublication.getTrackSid()));
        }

        @Override
        public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] unpublished audio track, %s", remoteParticipant.getIdentity(), remoteAudioTrackPublication.getTrackSid()));
        }

        @Override
        public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] published data track, %s", remoteParticipant.getIdentity(), remoteDataTrackPublication.getTrackSid()));
        }

        @Override
        public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] unpublished data track, %s", remoteParticipant.getIdentity(), remoteDataTrackPublication.getTrackSid()));
        }

        @Override
        public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] published video track, %s", remoteParticipant.getIdentity(), remoteVideoTrackPublication.getTrackSid()));
        }

        @Override
        public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] unpublished from video track, %s", remoteParticipant.getIdentity(), remoteVideoTrackPublication.getTrackSid()));
        }

        // Only the first enabled subscribed track is kept. Later ones are ignored until
        // onAudioTrackDisabled, onAudioTrackUnsubscribed or onLeave sets audio back to null.
        @Override
        public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication audioPublication, RemoteAudioTrack attached)
        {
            // Only take the track if it is for this participant, no audio is set yet and the track is enabled.
            if (isThisParticipant(remoteParticipant) && audioTrackObservable.getLast() == null && attached.isEnabled())
            {
                audioTrackObservable.onNext(attached);
            }

            PMDUtils.logComment(String.format("Remote participant [identity=%s] subscribed to audio track, %s", remoteParticipant.getIdentity(), audioPublication.getTrackSid()));
        }

        @Override
        public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication publication, RemoteAudioTrack detached)
        {
            // The stored audio track is cleared when it is the one being unsubscribed.
            if (isThisParticipant(remoteParticipant) && audioTrackObservable.getLast() == detached)
            {
                setAudioTrack(null);
            }

            PMDUtils.logComment(String.format("Remote participant [identity=%s] unsubscribed from audio track, %s", remoteParticipant.getIdentity(), detached.getSid()));
        }

        @Override
        public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication audioPublication, TwilioException exception)
        {
            // The %s becomes the participant's display name, e.g. "Failed to connect to audio for
            // Unknown." when no data has arrived yet.
            toastErrorFormat("Failed to connect to audio for %s. Please check your network connection.");
            participantDelegate.logTwilioException("Failed to subscribe to audio track", exception);
            participantDelegate.logTwilioExceptionToServer("RemoteParticipantListener", "onAudioTrackSubscriptionFailed", exception);

            // Audio, data and video subscription failures all post the same generic client error
            // event for this room.
            VideoCallEventAsyncTask.postVideoCallEvent(context, roomName, VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED);
        }

        @Override
        public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] subscribed to data track, %s", remoteParticipant.getIdentity(), remoteDataTrackPublication.getTrackSid()));
        }

        @Override
        public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack)
        {
            PMDUtils.logComment(String.format("Remote participant [identity=%s] unsubscribed from data track, %s", remoteParticipant.getIdentity(), remoteDataTrack.getSid()));
        }

        @Override
        public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException exception)
        {
            // The data-track message names only the participant, unlike the audio and video
            // messages.
            toastErrorFormat("Failed to connect to %s. Please check your network connection.");
            participantDelegate.logTwilioException("Failed to subscribe to data track", exception);
            participantDelegate.logTwilioExceptionToServer("RemoteParticipantListener", "onDataTrackSubscriptionFailed", exception);

            VideoCallEventAsyncTask.postVideoCallEvent(context, roomName, VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED);
        }

        @Override
        public void onVideoTrackSubscribed(
            RemoteParticipant remoteParticipant,
            RemoteVideoTrackPublication videoPublication,
            RemoteVideoTrack videoAttached)
        {
            // Unlike the audio callbacks there is no identity check; state is recomputed from the
            // publication rather than from the attached track argument.
            updateVideoForPublication(videoPublication);
            PMDUtils.logComment(String.format("Remote participant [identity=%s] subscribed to video track, %s", remoteParticipant.getIdentity(), videoAttached.getSid()));
        }

        @Override
        public void onVideoTrackUnsubscribed(
            RemoteParticipant remoteParticipant,
            RemoteVideoTrackPublication videoPublication,
            RemoteVideoTrack videoAttached
        )
        {
            // When the publication no longer reports a subscribed track, updateVideoForPublication
            // clears video and ends any screen share.
            updateVideoForPublication(videoPublication);
            PMDUtils.logComment(String.format("Remote participant [identity=%s] unsubscribed from video track, %s", remoteParticipant.getIdentity(), videoAttached.getSid()));
        }

        @Override
        public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication videoPublication, TwilioException exception)
        {
            toastErrorFormat("Failed to connect to video for %s. Please check your network connection.");
            participantDelegate.logTwilioException("Failed to subscribe to video track", exception);
            participantDelegate.logTwilioExceptionToServer("RemoteParticipantListener", "onVideoTrackSubscriptionFailed", exception);

            VideoCallEventAsyncTask.postVideoCallEvent(context, roomName, VideoCallEvent.UNKNOWN_CLIENT_ERROR_OCCURRED);
        }

        @Override
        public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication)
        {
            if (isThisParticipant(remoteParticipant))
            {
                // Replaces the current audio track unconditionally, unlike onAudioTrackSubscribed
                // which keeps only the first; getAudioTrack may supply null.
                setAudioTrack(remoteAudioTrackPublication.getAudioTrack());
            }
        }

        @Override
        public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication)
        {
            if (isThisParticipant(remoteParticipant))
            {
                // Clearing here lets the next onAudioTrackSubscribed accept a track again, since
                // that callback requires the observable to be null.
                setAudioTrack(null);
            }
        }

        @Override
        public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication)
        {
            // Video renderering is handled in #onVideoTrackSubscribed, we just listen for this so
            // that we can keep track of its enabled state, if it has one.
            updateVideoForPublication(remoteVideoTrackPublication);
        }

        @Override
        public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication)
        {
            // Video rendering is handled in #onVideoTrackUnsubscribed, we just listen for this so
            // that we can keep track of its enabled state, if it has one.
            updateVideoForPublication(remoteVideoTrackPublication);
        }
    };
}
