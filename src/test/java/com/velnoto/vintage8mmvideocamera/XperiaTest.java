/*
 * Robolectric tests of the z1 layout: the capture button, the photo and video switch, the
 * thumbnail, the mode selector and the stop button, plus the shared settings panel opened from an
 * icon placed in code. Each test starts the activity with Phone.start and acts through taps, raw
 * touch events or the camera key. It then checks Commons flags, view visibility and which drawable
 * resource each icon shows. Captures complete only after Phone.drawFrame or drawFrames stands in
 * for the render loop, so results are checked after those calls.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The Xperia variant: run by the surefire execution that has Sony's add-on stand-in on its class path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XperiaTest {

	/**
	 * Returns the resource id the view's drawable was created from, read through Robolectric's
	 * shadow, so icons are compared by R.drawable id.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The play overlay on the thumbnail, checked GONE after a picture and VISIBLE after a video.
	 */
	private static View mediaPlay() {
		return Views.actionsLayout.findViewById(R.id.media_play_container);
	}

	/** The mode selector's button that reads text. */
	private static View modeButton(String text) {
		// found.get(0) throws when no view reads text, so a renamed button fails here.
		ArrayList<View> found = new ArrayList<>();
		Commons.z1ModeSelectorContainer.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static void cameraKey() {
		// 27 is KeyEvent.KEYCODE_CAMERA; idling the looper lets the work the press posted finish
		// before the checks.
		Commons.mainActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 27));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsInTheXperiaLayoutWithTheSettingsIconAddedInCode() {
		Activity activity = Phone.start().get();

		assertTrue(Commons.z1Version);
		assertNotNull(activity.findViewById(R.id.capture_container));
		// The settings icon sits directly in the root layout, and the thumbnail stays INVISIBLE
		// until something has been captured.
		assertSame(Commons.rootLayout, Views.settingsIcon.getParent());
		assertEquals(R.drawable.z1_options, drawable(Views.settingsIcon));
		assertEquals(View.VISIBLE, Views.actionsLayout.getVisibility());
		assertTrue(Commons.z1CameraCaptureMode);
		assertEquals(View.INVISIBLE, Views.z1Thumbnail.getVisibility());

		// The shared settings panel opens from the icon and closes with Back
		Phone.tap(Views.settingsIcon);
		assertEquals(View.VISIBLE, Views.settingsRoot.getVisibility());
		assertEquals(View.GONE, Views.settingsIcon.getVisibility());
		// Back closes the panel and shows the icon again, which opening the panel had hidden.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, Views.settingsRoot.getVisibility());
		assertEquals(View.VISIBLE, Views.settingsIcon.getVisibility());
	}

	@Test
	public void pictureIconOpensTheModeSelectorThisModeReturnsAnotherFinishes() {
		Activity activity = Phone.start().get();

		Phone.tap(Views.pictureIcon);
		assertTrue(Commons.z1InModeSelect);
		assertEquals(View.VISIBLE, Commons.z1ModeSelectorContainer.getVisibility());
		assertEquals(View.GONE, Views.actionsLayout.getVisibility());
		assertEquals(View.GONE, Views.settingsIcon.getVisibility());

		// Choosing this app's own mode closes the selector and restores the capture screen;
		// choosing another mode finishes the activity.
		Phone.tap(modeButton("sample_camera_app"));
		assertFalse(Commons.z1InModeSelect);
		assertEquals(View.GONE, Commons.z1ModeSelectorContainer.getVisibility());
		assertEquals(View.VISIBLE, Views.actionsLayout.getVisibility());
		assertEquals(View.VISIBLE, Views.settingsIcon.getVisibility());
		assertEquals(View.VISIBLE, Commons.glesSurfaceView.getVisibility());
		assertFalse(activity.isFinishing());

		Phone.tap(Views.pictureIcon);
		Phone.tap(modeButton("Other camera mode"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void modeSwitchFlipsPhotoAndVideo() {
		Phone.start();
		long down = SystemClock.uptimeMillis();
		// On the down the switch shows its pressed photo drawable; only after the up and a looper
		// idle does the mode flip to video, and both icons change.
		Views.z1CaptureModeSwitch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(R.drawable.cam_photo_video_switch_photo_pressed_icn, drawable(Views.z1CaptureModeSwitch));
		Views.z1CaptureModeSwitch.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Commons.z1CameraCaptureMode);
		assertEquals(R.drawable.cam_photo_video_switch_video_icn, drawable(Views.z1CaptureModeSwitch));
		assertEquals(R.drawable.cam_capture_button_video_icn, drawable(Views.z1PictureIcon));

		// A plain tap flips back to photo mode and the photo icons.
		Phone.tap(Views.z1CaptureModeSwitch);
		assertTrue(Commons.z1CameraCaptureMode);
		assertEquals(R.drawable.cam_photo_video_switch_photo_icn, drawable(Views.z1CaptureModeSwitch));
		assertEquals(R.drawable.cam_capture_button_photo_icn, drawable(Views.z1PictureIcon));
	}

	@Test
	public void captureButtonInPhotoModeTakesAPictureThatTheThumbnailOpens() {
		Activity activity = Phone.start().get();

		Phone.tap(Views.z1PictureIcon);
		assertTrue(Commons.isPicturing);
		// One drawn frame completes the picture, clears isPicturing and raises the saved toast.
		Phone.drawFrame();
		assertFalse(Commons.isPicturing);
		assertEquals("Picture has been saved to media", ShadowToast.getTextOfLatestToast());

		assertEquals(View.VISIBLE, Views.z1Thumbnail.getVisibility());
		assertNotNull(Views.z1Thumbnail.getDrawable());
		// After a picture the play overlay is GONE, and the thumbnail points at the last picture
		// and opens it with ACTION_VIEW on an images content URI.
		assertEquals(View.GONE, mediaPlay().getVisibility());
		assertEquals(Commons.lastPictureFilename, Commons.z1ThumbnailLocation);

		Phone.tap(Views.z1Thumbnail);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Commons.z1ThumbnailURI, view.getData());
		assertTrue(view.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void captureButtonInVideoModeRecordsPausesResumesAndTheStopButtonShowsTheVideo() throws Exception {
		Activity activity = Phone.start().get();
		// An older picture: the video recorded below is the newest media
		File picture = new File(Commons.mediaDirectory, "vintage_20260101_100000_picture.jpg");
		picture.createNewFile();
		// setLastModified takes milliseconds since the epoch, so this picture's time lies well
		// before anything recorded during the test; it is then registered with the media store.
		picture.setLastModified(1_000_000_000_000L);
		Phone.register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

		// In video mode the capture button starts a recording, and later taps pause and resume it.
		Phone.tap(Views.z1CaptureModeSwitch);
		Phone.tap(Views.z1PictureIcon);
		assertTrue(Commons.isRecording);
		assertEquals(View.VISIBLE, Views.z1StopRecording.getVisibility());
		assertEquals(View.VISIBLE, Views.z1TimeMeasure.getVisibility());
		assertEquals("00:00:00", Views.z1TimeMeasure.getText().toString());
		assertEquals(View.VISIBLE, Views.z1RecordDrawable.getVisibility());
		assertEquals(View.GONE, Views.z1Thumbnail.getVisibility());
		assertEquals(View.GONE, Views.z1CaptureModeSwitch.getVisibility());
		assertEquals(View.GONE, Views.settingsIcon.getVisibility());
		assertEquals(R.drawable.z1_pause, drawable(Views.z1PictureIcon));
		// Frames drawn while recording feed the first scene; the resume below starts a second, so
		// scenes reads 2.
		Phone.drawFrames(15);

		Phone.tap(Views.z1PictureIcon);
		assertTrue(Commons.isPaused);
		assertEquals(R.drawable.red_pause, drawable(Views.z1RecordDrawable));
		assertEquals(R.drawable.cam_capture_button_video_icn, drawable(Views.z1PictureIcon));

		Phone.tap(Views.z1PictureIcon);
		assertTrue(Commons.isRecording);
		assertEquals(2, Commons.scenes);
		assertEquals(R.drawable.red_record_circle, drawable(Views.z1RecordDrawable));
		assertEquals(R.drawable.z1_pause, drawable(Views.z1PictureIcon));
		Phone.drawFrames(15);

		// Stop saves the video file, hides the timer and the stop button, and brings back the
		// switch and the settings icon.
		Phone.tap(Views.z1StopRecording);
		assertFalse(Commons.isRecording);
		assertEquals("Video has been saved to media", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Commons.lastVideoFilename).isFile());
		assertEquals(View.GONE, Views.z1StopRecording.getVisibility());
		assertEquals(View.GONE, Views.z1TimeMeasure.getVisibility());
		assertEquals(View.VISIBLE, Views.z1CaptureModeSwitch.getVisibility());
		assertEquals(View.VISIBLE, Views.settingsIcon.getVisibility());
		assertEquals(R.drawable.cam_capture_button_video_icn, drawable(Views.z1PictureIcon));

		assertEquals(View.VISIBLE, Views.z1Thumbnail.getVisibility());
		// The newest media is now the video, so the play overlay shows and the thumbnail opens a
		// video content URI typed video/mp4.
		assertEquals(View.VISIBLE, mediaPlay().getVisibility());
		assertEquals(Commons.lastVideoFilename, Commons.z1ThumbnailLocation);
		assertTrue(Commons.z1ThumbnailURI.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));

		Phone.tap(Views.z1Thumbnail);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Commons.z1ThumbnailURI, view.getData());
		assertEquals("video/mp4", view.getType());
	}

	@Test
	public void cameraKeyDoesWhatTheCaptureButtonDoes() throws Exception {
		Phone.start();
		// In photo mode the key starts a picture; after the switch it records, pauses and resumes
		// just as taps on the capture button do.
		cameraKey();
		assertTrue(Commons.isPicturing);
		Phone.drawFrame();

		Phone.tap(Views.z1CaptureModeSwitch);
		cameraKey();
		assertTrue(Commons.isRecording);
		assertEquals(View.VISIBLE, Views.z1StopRecording.getVisibility());
		assertEquals(R.drawable.z1_pause, drawable(Views.z1PictureIcon));
		cameraKey();
		assertTrue(Commons.isPaused);
		assertEquals(R.drawable.red_pause, drawable(Views.z1RecordDrawable));
		cameraKey();
		assertTrue(Commons.isRecording);
		assertEquals(2, Commons.scenes);
		Phone.drawFrames(15);
		Phone.tap(Views.z1StopRecording);
		assertFalse(Commons.isRecording);
	}

	@Test
	public void holdingThePhoneUprightRotatesTheIconsAndStoresPortrait() {
		Phone.start();
		// hold takes degrees from upright: 0 turns each listed icon to 270 and stores portrait
		// true; 180 sets them back to 0 and stores portrait false.
		Phone.hold(0);
		for (View icon : new View[] { Views.z1PictureIcon, Views.z1CaptureModeSwitch, Views.pictureIcon, Views.settingsIcon,
				Views.z1Thumbnail, mediaPlay() }) {
			assertEquals(270f, icon.getRotation(), 0);
		}
		assertTrue(Phone.preferences().getBoolean("portrait", false));

		Phone.hold(180);
		for (View icon : new View[] { Views.z1PictureIcon, Views.z1CaptureModeSwitch, Views.pictureIcon, Views.settingsIcon,
				Views.z1Thumbnail, mediaPlay() }) {
			assertEquals(0f, icon.getRotation(), 0);
		}
		assertFalse(Phone.preferences().getBoolean("portrait", true));
	}
}
