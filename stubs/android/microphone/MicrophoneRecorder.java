/*
 * Stand-in for the phone's microphone: a Robolectric shadow of android.media.MediaRecorder, whose
 * own shadow keeps its states but writes no file. At stop() this one writes to the file given to
 * setOutputFile what a microphone heard since start(): a tone of that length, made by Debian's
 * ffmpeg as AAC audio in an MP4 file. src/test/resources/robolectric.properties registers it for
 * the start and every test.
 */
package microphone;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Locale;

@Implements(MediaRecorder.class)
public class MicrophoneRecorder extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String seconds = String.format(Locale.ROOT, "%.3f", (System.nanoTime() - startedAt) / 1e9);
        try {
            Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                    "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac", getOutputPath())
                    .redirectErrorStream(true).start();
            String output = new String(ffmpeg.getInputStream().readAllBytes());
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException(output);
            }
        } catch (Exception e) {
            throw new RuntimeException("Recording the microphone to " + getOutputPath(), e);
        }
    }
}
