/*
 * Records through the UI and checks the finished video with ffprobe. recordTwoScenes records,
 * pauses, resumes as a second scene and stops. It checks that exactly one final mp4 exists, no
 * intermediate file is left, the video is in the media store and the saved toast is shown.
 * Phone.drawFrames writes frames into ffmpeg's pipe in place of the GL thread, and the sound tests
 * pick a source in the sound dialog first.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/** Record, pause, resume as a second scene, pause, stop; returns the one video in the folder. */
	private static File recordTwoScenes() throws Exception {
		Phone.tap(Views.recordIcon);
		Phone.drawFrames(20);
		Phone.tap(Views.recordProgressIcon); // pause
		Phone.tap(Views.pauseIcon); // resume
		// Resuming after a pause starts a second scene.
		assertEquals(2, Commons.scenes);
		Phone.drawFrames(20);
		Phone.tap(Views.recordProgressIcon);
		Phone.tap(Views.stopIcon);

		// Exactly one file must match the final name pattern; the scene joining must not leave
		// extra videos.
		File[] videos = Commons.mediaDirectory.listFiles((dir, name) -> name.matches("vintage_\\d{8}_\\d{6}_video\\.mp4"));
		assertEquals(1, videos.length);
		// Files ending "_video_.mp4" are the in-progress form and must be removed after stopping.
		assertEquals(0, Commons.mediaDirectory.listFiles((dir, name) -> name.endsWith("_video_.mp4")).length);
		assertEquals(videos[0].getAbsolutePath(), Commons.lastVideoFilename);

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		try (Cursor row = Commons.mainActivity.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + " = ?",
				new String[] { videos[0].getAbsolutePath() }, null)) {
			assertEquals(1, row.getCount());
		}
		assertEquals("Video has been saved to media", ShadowToast.getTextOfLatestToast());
		return videos[0];
	}

	/** Starts the phone, picks a sound with a button of the sound dialog, then records two scenes. */
	private static File recordTwoScenesWithSound(int button, String label) throws Exception {
		Phone.start();
		Phone.tap(Views.soundCheckbox);
		Phone.press(button);
		assertEquals(label, Views.soundCheckbox.getText().toString());
		return recordTwoScenes();
	}

	/**
	 * With csv=p=0, ffprobe prints one line per stream without field names. Errors are merged into
	 * the output, and it is read fully before waitFor so a full pipe cannot block the process.
	 */
	private static String probe(File file, String entries) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void recordPauseResumeAndStopGivesAVideoWithSilentAudio() throws Exception {
		Phone.start();
		File video = recordTwoScenes();

		assertEquals("h264,video\naac,audio", probe(video, "stream=codec_name,codec_type"));
		// 20 frames per scene across two scenes gives 40. The first line is the video stream's
		// count.
		assertEquals(40, Integer.parseInt(probe(video, "stream=nb_frames").split("\n")[0]));
	}

	@Test
	public void projectorSoundIsMuxedIn() throws Exception {
		// The neutral button chooses projector sound, which is muxed in as mp3.
		File video = recordTwoScenesWithSound(AlertDialog.BUTTON_NEUTRAL, "Sound: Projector");

		assertEquals("h264,video\nmp3,audio", probe(video, "stream=codec_name,codec_type"));
	}

	@Test
	public void microphoneScenesAreJoinedAndMuxedIn() throws Exception {
		// The positive button records from the microphone; the scenes' audio is joined and muxed
		// in as aac.
		File video = recordTwoScenesWithSound(AlertDialog.BUTTON_POSITIVE, "Sound: Record");

		assertEquals("h264,video\naac,audio", probe(video, "stream=codec_name,codec_type"));
		// The temporary audio files must be deleted once muxing is done.
		assertEquals(0, Commons.mediaDirectory.listFiles((dir, name) -> name.matches("(ts)?[tT]empAudio.*")).length);
	}

	@Test
	public void timerRollsMinutesAndSecondsOverAtSixty() {
		Phone.start();
		Phone.tap(Views.recordIcon);
		assertEquals("00:00:00", Views.timeMeasure.getText().toString());

		// The timer ticks every half second: 150 ticks are 75 s
		Commons.timeMeasureCount = 150;
		// The timer picks up the new count on its next tick, so the test waits for the text to
		// change.
		Phone.idleUntil(() -> !Views.timeMeasure.getText().toString().equals("00:00:00"));
		assertEquals("00:01:15", Views.timeMeasure.getText().toString());

		// 7350 half-second ticks are 3675 s, which is 1 h 1 min 15 s, so hours roll over as
		// "01:01:15".
		Commons.timeMeasureCount = 2 * 3675;
		Phone.idleUntil(() -> !Views.timeMeasure.getText().toString().startsWith("00:"));
		assertEquals("01:01:15", Views.timeMeasure.getText().toString());
	}

	@Test
	public void pictureIconSavesTheNextFrame() {
		Phone.start();
		Phone.tap(Views.pictureIcon);
		assertTrue(Commons.isPicturing);

		// One drawn frame stands in for the GL thread; it must save the picture while the flag is
		// set.
		Phone.drawFrame();

		File[] pictures = Commons.mediaDirectory.listFiles((dir, name) -> name.matches("vintage_\\d{8}_\\d{6}_picture\\.jpg"));
		assertEquals(1, pictures.length);
		assertEquals(pictures[0].getAbsolutePath(), Commons.lastPictureFilename);
		assertTrue(android.graphics.BitmapFactory.decodeFile(pictures[0].getPath()) != null);
		try (Cursor row = Commons.mainActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " = ?", new String[] { pictures[0].getAbsolutePath() }, null)) {
			assertEquals(1, row.getCount());
		}
		// The flag is cleared once the picture is saved, so only one frame is captured per tap.
		assertFalse(Commons.isPicturing);
		assertEquals("Picture has been saved to media", ShadowToast.getTextOfLatestToast());
	}
}
