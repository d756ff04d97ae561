// Stands in for the OpenGL renderer of Twilio's VideoView (com.twilio.video.VideoView): there is
// no EGL on the JVM, so the view attaches and detaches as a plain SurfaceView and draws no frames.
package stubhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.SurfaceView;

import com.twilio.video.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = VideoView.class, isInAndroidSdk = false)
public class ShadowTwilioVideoView extends ShadowSurfaceView {
    @RealObject
    private VideoView realView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(SurfaceViewReflector.class, realView).onAttachedToWindow();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindow();
    }
}
