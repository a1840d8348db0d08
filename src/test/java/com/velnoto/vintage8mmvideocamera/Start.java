package com.velnoto.vintage8mmvideocamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The app's start on this machine: runs MainActivity as a landscape phone with a back and a front
 * camera, waits for Initiate, then takes the steps in -Dtaps (comma-separated) as a user would:
 * a view's id taps it, @x:y touches the screen there, id=N drags a slider to N, a dialog's button
 * or list item, or else a button on the screen, is named by its text, "back" presses Back (on a
 * dialog, if one shows), "camera" presses the camera key, "hold N" turns the phone N degrees from
 * upright, "pause" and "resume" leave and return to the app, "crash" throws on an app thread and
 * "notification" opens the latest notification. Between steps it stands for the GL thread: a second of frames while
 * recording, one frame when a picture is asked for. At the end it saves target/screen.png, prints
 * the screen, any dialog, toast and started activity, the stored settings and the open camera, and
 * copies the media folder to target/media.
 * Run with: mvn test -Dtest=Start [-Dtaps=record_icon,record_progress_icon,stop_icon]
 * or as an Xperia: mvn test-compile surefire:test@xperia -Dtest=Start [-Dtaps=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Phone.start();
		Activity activity = controller.get();
		for (String step : System.getProperty("taps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("Step " + step);
			int id = activity.getResources().getIdentifier(step.split("=")[0], "id", activity.getPackageName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (step.equals("back") && dialog != null && dialog.isShowing()) {
				dialog.onBackPressed();
			} else if (step.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (step.equals("camera")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
			} else if (step.startsWith("hold ")) {
				Phone.hold(Integer.parseInt(step.substring(5)));
			} else if (step.equals("pause")) {
				controller.pause();
			} else if (step.equals("resume")) {
				controller.resume();
			} else if (step.equals("crash")) {
				Thread thread = new Thread(() -> {
					throw new IllegalStateException("Crash asked for by the start");
				});
				thread.start();
				thread.join();
			} else if (step.equals("notification")) {
				NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				List<Notification> posted = shadowOf(manager).getAllNotifications();
				Intent intent = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
			} else if (step.startsWith("@")) {
				String[] at = step.substring(1).split(":");
				touch(activity.getWindow().getDecorView(), Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[0]));
			} else if (step.contains("=")) {
				drag((SeekBar) activity.findViewById(id), Integer.parseInt(step.split("=")[1]));
			} else if (id != 0) {
				activity.findViewById(id).performClick();
			} else {
				press(activity, step);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (Views.loadingLayout.getVisibility() == View.VISIBLE) {
				Phone.idleUntil(() -> Views.loadingLayout.getVisibility() == View.GONE);
			}
			if (Commons.isRecording) {
				Phone.drawFrames(Commons.targetFramerate);
			}
			if (Commons.isPicturing) {
				Phone.drawFrame();
			}
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing) " : " ")
				+ screen.getWidth() + "x" + screen.getHeight() + ", saved to " + png);
		print(screen, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			System.out.println("Started " + describe(started));
		}
		if (Commons.camera != null && !shadowOf(Commons.camera).isReleased()) {
			android.hardware.Camera.Size size = Commons.camera.getParameters().getPreviewSize();
			System.out.println("Camera " + ShadowCamera.getLastOpenedCameraId() + (shadowOf(Commons.camera).isPreviewing() ? " previewing" : "")
					+ " at " + size.width + "x" + size.height);
		}
		System.out.println("Stored " + new TreeMap<>(RuntimeEnvironment.getApplication()
				.getSharedPreferences(Commons.PREFS_FILE, Context.MODE_PRIVATE).getAll()));
		File media = new File("target/media");
		media.mkdirs();
		for (File old : media.listFiles()) {
			old.delete();
		}
		for (File file : Commons.mediaDirectory.listFiles(File::isFile)) {
			Files.copy(file.toPath(), new File(media, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Media " + file.getName() + " " + file.length() + " bytes, copied to target/media");
		}
	}

	/** A finger puts the slider's thumb down where it is and lifts it at progress. */
	private static void drag(SeekBar slider, int progress) {
		int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
		touch(slider, slider.getPaddingLeft() + track * slider.getProgress() / (float) slider.getMax(), slider.getHeight() / 2f,
				slider.getPaddingLeft() + track * progress / (float) slider.getMax());
	}

	/** A finger goes down at x,y in view, moves to toX and lifts there. */
	private static void touch(View view, float x, float y, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Presses the button or list item of the dialog on screen, else a button on the screen, that reads text. */
	private static void press(Activity activity, String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			ArrayList<View> found = new ArrayList<>();
			activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				if (view.isShown()) {
					view.performClick();
					return;
				}
			}
			throw new IllegalArgumentException("No view, button or item \"" + text + "\"");
		}
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getText().toString().equals(text)) {
				button.performClick();
				return;
			}
		}
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i].toString().equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new IllegalArgumentException("No view, button or item \"" + text + "\"");
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.toString());
		if (intent.getData() != null) {
			text.append(" on ").append(intent.getData());
		}
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				text.append("\n    ").append(key).append(" = ").append(value instanceof Intent ? describe((Intent) value)
						: value instanceof String[] ? String.join(", ", (String[]) value) : value);
			}
		}
		return text.toString();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String state = view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " checked" : "";
		state += view instanceof SeekBar ? " progress " + ((SeekBar) view).getProgress() : "";
		state += view.getAlpha() < 1 ? " alpha " + view.getAlpha() : "";
		System.out.println(indent + view.getClass().getSimpleName() + name + text + state + " at " + view.getLeft() + ","
				+ view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
