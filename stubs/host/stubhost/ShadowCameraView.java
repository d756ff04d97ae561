// Stands in for the camera device behind otaliastudios CameraView (com.otaliastudios.cameraview):
// open/close report to the CameraListeners as the engine would, takePicture delivers a small JPEG
// generated with Bitmap.compress as a PictureResult (its toFile writes it), and takeVideo/stopVideo
// write that JPEG frame to the requested file and report a VideoResult (no video encoder on the JVM).
package stubhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@Implements(value = CameraView.class, isInAndroidSdk = false)
public class ShadowCameraView extends ShadowViewGroup {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @RealObject
    private CameraView realView;
    private boolean opened;
    private File videoFile;

    @Implementation
    protected void open() {
        // The real check: asks for the permissions (and returns false) when they are missing.
        boolean permitted = ReflectionHelpers.callInstanceMethod(realView, "checkPermissions",
                ClassParameter.from(Audio.class, realView.getAudio()));
        if (permitted && !opened) {
            opened = true;
            CameraOptions options = options(realView.getFacing());
            dispatch(listener -> listener.onCameraOpened(options));
        }
    }

    @Implementation
    protected void close() {
        if (opened) {
            opened = false;
            dispatch(CameraListener::onCameraClosed);
        }
    }

    @Implementation
    protected void destroy() {
        realView.clearCameraListeners();
        opened = false;
        videoFile = null;
    }

    @Implementation
    protected void setFacing(Facing facing) {
        Facing old = realView.getFacing();
        reflector(CameraViewReflector.class, realView).setFacing(facing);
        if (opened && facing != old) {
            CameraOptions options = options(facing);
            dispatch(CameraListener::onCameraClosed);
            dispatch(listener -> listener.onCameraOpened(options));
        }
    }

    @Implementation
    protected void takePicture() {
        capture();
    }

    @Implementation
    protected void takePictureSnapshot() {
        // A snapshot is the same generated JPEG as a full picture here, unlike CameraView, where
        // takePictureSnapshot grabs a frame from the preview stream.
        capture();
    }

    @Implementation
    protected void takeVideo(File file) {
        if (opened && videoFile == null) {
            videoFile = file;
            dispatch(CameraListener::onVideoRecordingStart);
        }
    }

    @Implementation
    protected boolean isTakingVideo() {
        return videoFile != null;
    }

    @Implementation
    protected void stopVideo() {
        if (videoFile == null) {
            return;
        }
        File file = videoFile;
        videoFile = null;
        dispatch(CameraListener::onVideoRecordingEnd);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(realView.getFacing()));
        } catch (IOException e) {
            CameraException error = new CameraException(e, CameraException.REASON_VIDEO_FAILED);
            dispatch(listener -> listener.onCameraError(error));
            return;
        }
        VideoResult.Stub stub = ReflectionHelpers.callConstructor(VideoResult.Stub.class);
        stub.file = file;
        stub.size = new Size(WIDTH, HEIGHT);
        stub.facing = realView.getFacing();
        stub.audio = realView.getAudio();
        stub.videoCodec = realView.getVideoCodec();
        stub.audioCodec = realView.getAudioCodec();
        stub.location = realView.getLocation();
        // No video limits are applied here, so the end reason is always REASON_USER. CameraView
        // can also end a recording itself, reporting REASON_MAX_DURATION_REACHED or
        // REASON_MAX_SIZE_REACHED.
        stub.endReason = VideoResult.REASON_USER;
        VideoResult result = ReflectionHelpers.callConstructor(VideoResult.class, ClassParameter.from(VideoResult.Stub.class, stub));
        dispatch(listener -> listener.onVideoTaken(result));
    }

    private void capture() {
        if (!opened) {
            return;
        }
        PictureResult.Stub stub = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        stub.facing = realView.getFacing();
        stub.data = jpeg(stub.facing);
        // The size is always 640 by 480 here, whatever picture size the view was set to, unlike
        // CameraView, which reports the size of the picture it actually captured.
        stub.size = new Size(WIDTH, HEIGHT);
        stub.format = PictureFormat.JPEG;
        stub.location = realView.getLocation();
        PictureResult result = ReflectionHelpers.callConstructor(PictureResult.class, ClassParameter.from(PictureResult.Stub.class, stub));
        dispatch(listener -> listener.onPictureTaken(result));
    }

    /** The picture the stand-in camera sees: a plain frame, tinted by which camera took it. */
    private static byte[] jpeg(Facing facing) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(facing == Facing.FRONT ? 0xFFB08060 : 0xFF4080B0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The stand-in hardware: both facings; flash on the back camera only. */
    private static CameraOptions options(Facing facing) {
        return new CameraOptions() {
            {
                supportedFacing.addAll(Arrays.asList(Facing.BACK, Facing.FRONT));
                supportedFlash.add(Flash.OFF);
                if (facing == Facing.BACK) {
                    supportedFlash.addAll(Arrays.asList(Flash.ON, Flash.AUTO, Flash.TORCH));
                }
                supportedPictureFormats.add(PictureFormat.JPEG);
                supportedPictureSizes.add(new Size(WIDTH, HEIGHT));
                supportedVideoSizes.add(new Size(WIDTH, HEIGHT));
            }
        };
    }

    /** Listener calls reach the app on the main looper, as CameraView's own dispatch does. */
    private void dispatch(Consumer<CameraListener> call) {
        List<CameraListener> listeners = ReflectionHelpers.getField(realView, "mListeners");
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                call.accept(listener);
            }
        });
    }

    @ForType(CameraView.class)
    interface CameraViewReflector {
        @Direct
        void setFacing(Facing facing);
    }
}
