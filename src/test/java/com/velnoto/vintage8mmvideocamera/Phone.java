package com.velnoto.vintage8mmvideocamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.velnoto.common.Commons;
import com.velnoto.common.Shaders;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Starts the app the way a phone with a back and a front camera and an accelerometer does. */
public class Phone {

	public static ActivityController<MainActivity> start() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> Commons.isInitiated);
		return controller;
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The phone turned to degrees clockwise from upright: gravity as the accelerometer then reads it. */
	public static void hold(int degrees) {
		double angle = Math.toRadians(degrees);
		float[] gravity = { (float) (-SensorManager.GRAVITY_EARTH * Math.sin(angle)), (float) (SensorManager.GRAVITY_EARTH * Math.cos(angle)), 0 };
		Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file registered in the media store as the app registers its own. */
	public static Uri register(Uri table, File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return Commons.mainActivity.getContentResolver().insert(table, values);
	}

	public static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Commons.PREFS_FILE, Context.MODE_PRIVATE);
	}

	/** A tap on a view, and what the main looper then runs. */
	public static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a button of the dialog on screen, and what the main looper then runs. */
	public static void press(int button) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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

	/**
	 * Stands for the GL thread while recording: writes what the renderer would, count frames of
	 * currentFrameWidth x currentFrameHeight RGBA into ffmpeg's pipe, a band moving down each frame.
	 */
	public static void drawFrames(int count) throws IOException {
		int width = (int) Commons.currentFrameWidth, height = (int) Commons.currentFrameHeight;
		byte[] frame = new byte[width * height * 4];
		for (int f = 0; f < count; f++) {
			for (int i = 0; i < frame.length; i++) {
				int row = i / 4 / width;
				frame[i] = (byte) (i % 4 == 3 ? 255 : (row + f * 8) % height < height / 4 ? 230 : 60);
			}
			Commons.ffmpegPipe.write(frame);
		}
	}

	/**
	 * Stands for the GL thread's next frame: the renderer's onDrawFrame with the surface Setup makes
	 * (single-buffered from KitKat on) and the flag its listener sets when a camera frame arrives.
	 */
	public static void drawFrame() {
		if (Shaders.previewImageSurface == null) {
			Shaders.previewImageSurface = new SurfaceTexture(0, true);
		}
		Shaders.getFrame = new AtomicBoolean(true);
		Commons.glesSurfaceView.renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
