package com.velnoto.vintage8mmvideocamera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.velnoto.common.Commons;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.function.BooleanSupplier;

/** Starts the app the way a phone with a back and a front camera does. */
public class Phone {

	public static ActivityController<MainActivity> start() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> Commons.isInitiated);
		return controller;
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The app's AsyncTasks work on a background thread and finish on the main looper. */
	public static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
