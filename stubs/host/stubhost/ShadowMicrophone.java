// Stands in for the device's microphone behind android.media.MediaRecorder: Robolectric's
// MediaRecorder shadow keeps the recorder's states but writes no file. This one also writes the
// recording to the output file when it stops: silence, as an MPEG-4 audio file (its 'ftyp' box
// and an 'mdat' box sized by the recorded time at 16 kB/s), since the host has no microphone.
package stubhost;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int silence = (int) Math.max(0, SystemClock.uptimeMillis() - startedAt) * 16;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(24);
            out.write("ftypM4A ".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(0);
            out.write("M4A isom".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(8 + silence);
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[silence]);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the recording to " + getOutputPath(), e);
        }
    }
}
