// Stands in for Twilio's native media factory (com.twilio.video.MediaFactory), whose native library
// does not load on the JVM: one plain factory object that owns nothing.
package stubhost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.twilio.video.MediaFactory", isInAndroidSdk = false)
public class ShadowTwilioMediaFactory {
    private static Object instance;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected static synchronized Object instance(Object owner, Context context) {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                    ShadowTwilioMediaFactory.class.getClassLoader(), "com.twilio.video.MediaFactory"));
        }
        return instance;
    }

    @Implementation
    protected void release(Object owner) {
    }
}
