// Stands in for Twilio's native camera track (com.twilio.video.LocalVideoTrack): a real
// LocalVideoTrack object that keeps its sinks and enabled state here. The capturer is not started
// (no camera frames on the JVM), so sinks receive no frames.
package stubhost;

import android.content.Context;

import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;
import java.util.UUID;

import tvi.webrtc.SurfaceTextureHelper;
import tvi.webrtc.VideoCapturer;
import tvi.webrtc.VideoSink;
import tvi.webrtc.VideoSource;

@Implements(value = LocalVideoTrack.class, isInAndroidSdk = false)
public class ShadowTwilioLocalVideoTrack {
    private static long nextHandle;

    @RealObject
    private LocalVideoTrack realTrack;
    private boolean enabled;

    @Implementation
    protected static synchronized LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer,
                                                         VideoFormat videoFormat, String name) {
        if (context == null || videoCapturer == null) {
            throw new NullPointerException(context == null ? "Context must not be null" : "VideoCapturer must not be null");
        }
        if (videoFormat == null) {
            videoFormat = videoCapturer instanceof com.twilio.video.VideoCapturer
                    ? ((com.twilio.video.VideoCapturer) videoCapturer).getCaptureFormat()
                    : ReflectionHelpers.getStaticField(LocalVideoTrack.class, "DEFAULT_VIDEO_FORMAT");
        }
        // As for the audio track, the handle is a counter that starts at 1 and points to no native
        // track. Release sets it to 0, and that zero is how isReleased tells a released track.
        long handle = ++nextHandle;
        LocalVideoTrack track = ReflectionHelpers.callConstructor(LocalVideoTrack.class,
                ClassParameter.from(long.class, handle),
                ClassParameter.from(boolean.class, enabled),
                ClassParameter.from(VideoCapturer.class, videoCapturer),
                ClassParameter.from(VideoFormat.class, videoFormat),
                ClassParameter.from(tvi.webrtc.VideoTrack.class, null),
                ClassParameter.from(String.class, "video-" + handle),
                ClassParameter.from(String.class, name != null ? name : UUID.randomUUID().toString()),
                ClassParameter.from(Context.class, context),
                ClassParameter.from(SurfaceTextureHelper.class, null),
                ClassParameter.from(VideoSource.class, null));
        ((ShadowTwilioLocalVideoTrack) Shadow.extract(track)).enabled = enabled;
        return track;
    }

    @Implementation
    protected synchronized void addSink(VideoSink videoSink) {
        checkNotReleased("Cannot add sink to video track that has been released");
        sinks().add(videoSink);
    }

    @Implementation
    protected synchronized void removeSink(VideoSink videoSink) {
        checkNotReleased("Cannot remove sink from video track that has been released");
        sinks().remove(videoSink);
    }

    @Implementation
    protected boolean nativeIsEnabled(long handle) {
        return enabled;
    }

    @Implementation
    protected void nativeEnable(long handle, boolean enable) {
        enabled = enable;
    }

    @Implementation
    protected synchronized void release() {
        if (!isReleased()) {
            sinks().clear();
            ReflectionHelpers.setField(realTrack, "isReleased", true);
            ReflectionHelpers.setField(realTrack, "nativeLocalVideoTrackHandle", 0L);
            enabled = false;
        }
    }

    private boolean isReleased() {
        return (long) ReflectionHelpers.getField(realTrack, "nativeLocalVideoTrackHandle") == 0L;
    }

    private void checkNotReleased(String message) {
        if (isReleased()) {
            throw new IllegalStateException(message);
        }
    }

    private Set<VideoSink> sinks() {
        return ReflectionHelpers.getField(realTrack, "videoSinks");
    }
}
