// Stands in for Twilio's native microphone track (com.twilio.video.LocalAudioTrack): a real
// LocalAudioTrack object whose enabled state is kept here instead of in the native engine.
package stubhost;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.twilio.video.AudioOptions;
import com.twilio.video.LocalAudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

@Implements(value = LocalAudioTrack.class, isInAndroidSdk = false)
public class ShadowTwilioLocalAudioTrack {
    private static long nextHandle;
    private boolean enabled;

    @Implementation
    protected static synchronized LocalAudioTrack create(Context context, boolean enabled, AudioOptions audioOptions, String name) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("RECORD_AUDIO permission must be granted to create audio track");
        }
        // The handle is only a counter that starts at 1, with no native engine behind it. The real
        // create gets its handle from Twilio's native library.
        long handle = ++nextHandle;
        LocalAudioTrack track = ReflectionHelpers.callConstructor(LocalAudioTrack.class,
                ClassParameter.from(long.class, handle),
                ClassParameter.from(String.class, "audio-" + handle),
                ClassParameter.from(String.class, name != null ? name : UUID.randomUUID().toString()),
                ClassParameter.from(boolean.class, enabled),
                ClassParameter.from(Context.class, context));
        ((ShadowTwilioLocalAudioTrack) Shadow.extract(track)).enabled = enabled;
        return track;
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
    protected void nativeRelease(long handle) {
        enabled = false;
    }
}
