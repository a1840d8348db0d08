/*
 * Robolectric tests that change camera settings through the settings screen and through pause and
 * resume. They check that the old camera is released and a new one opened with the chosen facing
 * and preview size, and that the choice is written to preferences. awaitPreview is the shared wait
 * used after each reopen, because the camera restarts in the background.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * Polls the main looper until the loading layout hides. By then a preview must be running and
	 * the GL surface must be visible.
	 */
	private static void awaitPreview() {
		Phone.idleUntil(() -> Views.loadingLayout.getVisibility() == View.GONE);
		assertTrue(shadowOf(Commons.camera).isPreviewing());
		assertEquals(View.VISIBLE, Commons.glesSurfaceView.getVisibility());
	}

	@Test
	public void frontCameraCheckboxReopensTheCameraFacingFront() {
		Phone.start();
		Camera back = Commons.camera;
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setSettings);

		Phone.tap(Views.frontCameraCheckbox);
		assertEquals(View.GONE, Views.settingsRoot.getVisibility());
		awaitPreview();

		assertTrue(shadowOf(back).isReleased());
		// Id 1 is the front camera that Phone.start registers; id 0 is the back one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(Commons.isFrontFacing);
		assertTrue(Views.frontCameraCheckbox.isChecked());
		assertTrue(Phone.preferences().getBoolean("front_camera", false));
	}

	@Test
	public void mediumResolutionReopensTheCameraAtThatSize() {
		Phone.start();
		Camera before = Commons.camera;
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setSettings);

		Phone.tap(Views.mediumResolutionRadio);
		awaitPreview();

		assertNotSame(before, Commons.camera);
		// The medium radio maps to index 2 of supportedResolutions, as the stored "resolution"
		// value of 2 confirms.
		Camera.Size size = Commons.supportedResolutions.get(2);
		assertEquals(size, Commons.camera.getParameters().getPreviewSize());
		// The frame sizes are floats, so the int width is compared with a zero delta.
		assertEquals(size.width, Commons.currentFrameWidth, 0);
		assertEquals(size.height, Commons.currentFrameHeight, 0);
		assertEquals(2, Phone.preferences().getInt("resolution", -1));
	}

	@Test
	public void pausingStopsTheRecordingAndResumingReopensTheCameraAtTheStoredResolution() throws Exception {
		// Setting settings_initiated skips the first-start preset, so the stored resolution index
		// 3 is used; it gives a 640-wide frame.
		Phone.preferences().edit().putBoolean("settings_initiated", true).putInt("resolution", 3).commit();
		ActivityController<MainActivity> controller = Phone.start();
		assertEquals(640, Commons.currentFrameWidth, 0);
		Camera camera = Commons.camera;
		Phone.tap(Views.recordIcon);
		Phone.drawFrames(10);

		// Pausing mid-recording must stop it, release the camera, drop the surface and leave a
		// finished, non-empty video file.
		controller.pause();
		assertFalse(Commons.isRecording);
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(null, Commons.glesSurfaceView);
		assertTrue(Commons.lastVideoFilename.endsWith("_video.mp4"));
		assertTrue(new java.io.File(Commons.lastVideoFilename).length() > 0);
		assertEquals(View.VISIBLE, Views.recordIcon.getVisibility());

		controller.resume();
		awaitPreview();
		assertNotSame(camera, Commons.camera);
		assertEquals(Commons.supportedResolutions.get(3), Commons.camera.getParameters().getPreviewSize());
		assertEquals(640, Commons.currentFrameWidth, 0);
	}
}
