/*
 * Robolectric tests of the sound checkbox on the settings tab. With sound off, a tap opens an
 * options dialog whose positive, neutral and negative buttons pick recording, the projector track
 * or an audio file from a picker. With sound on, a tap turns sound off without a dialog. Each
 * check reads recordAudio, the track filename, the checkbox label and the stored settings.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundOptionsTest {

	/** Taps the sound checkbox; returns the options dialog it opens, if any. */
	private static AlertDialog tapSound() {
		// The reset makes the return null when the tap opens no dialog, instead of handing back an
		// older one.
		ShadowAlertDialog.reset();
		Views.soundCheckbox.performClick();
		// Idling the main looper runs the work the click posted before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String label() {
		return Views.soundCheckbox.getText().toString();
	}

	@Test
	public void recordProjectorCancelAndOff() {
		Phone.start();
		Views.settingsIcon.performClick();
		Views.setSettings.performClick();

		tapSound();
		Phone.press(AlertDialog.BUTTON_POSITIVE); // Record
		assertTrue(Commons.recordAudio);
		// Recording from the microphone leaves the track filename empty.
		assertEquals("", Commons.customTrackFilename);
		assertEquals("Sound: Record", label());
		assertTrue(Phone.preferences().getBoolean("record_sound", false));

		assertEquals(null, tapSound()); // a tap while sound is on turns it off
		assertFalse(Commons.recordAudio);
		assertEquals("Sound Options", label());
		assertFalse(Phone.preferences().getBoolean("record_sound", true));

		tapSound();
		Phone.press(AlertDialog.BUTTON_NEUTRAL); // Projector SFX
		assertTrue(Commons.recordAudio);
		// The projector choice points the track at projector.mp3 in the app's data folder and
		// stores that path under mp3_track.
		assertEquals(Commons.mainActivity.getApplicationInfo().dataDir + "/projector.mp3", Commons.customTrackFilename);
		assertEquals("Sound: Projector", label());
		assertEquals(Commons.customTrackFilename, Phone.preferences().getString("mp3_track", null));
		// Turns the projector sound off, so the next tap opens the dialog again.
		tapSound();

		// Cancelling the dialog, instead of choosing, leaves sound off, the box unticked and
		// record_sound false.
		tapSound().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Commons.recordAudio);
		assertFalse(Views.soundCheckbox.isChecked());
		assertEquals("Sound Options", label());
		assertFalse(Phone.preferences().getBoolean("record_sound", true));
	}

	/** MP3 in the sound dialog opens the audio picker, which hands back track. */
	private static void pick(Activity activity, Uri track) {
		// With sound on, a tap only turns it off, so one extra tap is needed before the tap that
		// opens the dialog.
		if (Commons.recordAudio) {
			tapSound();
		}
		tapSound();
		Phone.press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button starts a chooser for a result, wrapping an audio/mp3 intent;
		// receiveResult then hands track back as if the user had picked it.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		assertEquals("audio/mp3", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(track));
	}

	@Test
	public void pickedTracksAreTakenByTypeAndOthersRefused() {
		MainActivity activity = Phone.start().get();
		Views.settingsIcon.performClick();
		Views.setSettings.performClick();

		// A track the picker hands back as the media store's content URI
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, "/sdcard/Music/A very long song title.mp3");
		pick(activity, activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
		assertEquals("/sdcard/Music/A very long song title.mp3", Commons.customTrackFilename);
		// The label shows the path from its last slash, here cut to 20 characters: /A very long
		// song ti.
		assertEquals("Sound: /A very long song ti", label());
		assertEquals(Commons.customTrackFilename, Phone.preferences().getString("mp3_track", null));

		// A file URI is taken as its path, and an m4a file is accepted as well as an mp3.
		pick(activity, Uri.parse("file:///sdcard/Music/tune.m4a"));
		assertEquals("/sdcard/Music/tune.m4a", Commons.customTrackFilename);
		assertEquals("Sound: /tune.m4a", label());
		assertEquals(Commons.customTrackFilename, Phone.preferences().getString("mp3_track", null));

		pick(activity, Uri.parse("file:///sdcard/Music/tune.ogg"));
		// An ogg file is refused with a toast, and sound is left off.
		assertEquals("Format not supported yet.", ShadowToast.getTextOfLatestToast());
		assertFalse(Commons.recordAudio);
		assertFalse(Views.soundCheckbox.isChecked());
		assertEquals("Sound Options", label());
	}
}
