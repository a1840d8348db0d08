/*
 * Covers leaving the app: back with nothing open, and a crash. crashAndOpenTheNotification sends
 * an exception to the default uncaught handler. It checks the stored report, the finishing main
 * activity and the notification, then starts ErrorActivity from that notification's intent. Later
 * tests answer its dialog: Yes sends the report, No just closes.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitAndCrashTest {

	@Test
	public void backWithNothingOpenAsksBeforeExiting() {
		MainActivity activity = Phone.start().get();

		// Only the key-down event is dispatched, and that alone must bring up the exit dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
		Phone.press(AlertDialog.BUTTON_POSITIVE);

		assertTrue(activity.isFinishing());
	}

	/** Crashes the app and opens ErrorActivity from the notification; its dialog is the latest. */
	private static ErrorActivity crashAndOpenTheNotification(String report) {
		Phone.start();
		// The handler is called directly instead of throwing, so the test thread survives and can
		// inspect the result.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(report));

		String stored = RuntimeEnvironment.getApplication().getSharedPreferences(Commons.PREFS_FILE, Context.MODE_PRIVATE)
				.getString("crash_report", "");
		// The stored report starts with the exception's toString, which is its class name, a colon
		// and the message.
		assertTrue(stored.startsWith("java.lang.IllegalStateException: " + report));
		assertTrue(Commons.mainActivity.isFinishing());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The crash notification is posted with id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ErrorActivity.class.getName(), opens.getComponent().getClassName());

		// Starting ErrorActivity with the saved intent copies what tapping the notification would
		// do.
		return Robolectric.buildActivity(ErrorActivity.class, opens).setup().get();
	}

	@Test
	public void crashReportIsStoredAndOfferedByEmail() {
		ErrorActivity errorActivity = crashAndOpenTheNotification("lens cap on");
		// The positive answer sends the report: a chooser wrapping an ACTION_SEND whose text holds
		// the exception.
		Phone.press(AlertDialog.BUTTON_POSITIVE);

		Intent chooser = shadowOf(errorActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: lens cap on"));
		assertTrue(errorActivity.isFinishing());
	}

	@Test
	public void crashReportDialogNoCloses() {
		ErrorActivity errorActivity = crashAndOpenTheNotification("no film");
		Phone.press(AlertDialog.BUTTON_NEGATIVE);

		// No means no activity is started, yet ErrorActivity still finishes.
		assertEquals(null, shadowOf(errorActivity).getNextStartedActivity());
		assertTrue(errorActivity.isFinishing());
	}
}
