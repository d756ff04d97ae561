// Stands in for wseemann FFmpegMediaMetadataRetriever, whose FFmpeg native libraries do not exist on
// the JVM: a video's frame is its file decoded as an image (the stand-in camera, ShadowCameraView,
// records a video as one JPEG frame), and its rotation metadata is "0".
package stubhost;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(value = FFmpegMediaMetadataRetriever.class, isInAndroidSdk = false)
public class ShadowFFmpegMediaMetadataRetriever {
    private String path;

    /** No native libraries to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    @Implementation
    protected String extractMetadata(String key) {
        return FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION.equals(key) ? "0" : null;
    }
}
