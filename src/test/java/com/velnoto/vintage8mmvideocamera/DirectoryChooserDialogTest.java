/*
 * Drives the save-location setting end to end: it opens the chooser from settings, walks into the
 * app folder, creates a folder with "New folder", goes up and back down, then presses Choose. It
 * checks the new directory on disk, in Commons.mediaDirectory and in the stored "save_directory"
 * preference.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserDialogTest {

	/**
	 * Idling first lets dialogs posted by the last click appear before the latest one is read.
	 */
	private static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void changeSaveLocationIntoANewFolder() {
		Phone.start();
		File root = Environment.getExternalStorageDirectory();

		Views.settingsIcon.performClick();
		Views.setSettings.performClick();
		Views.saveTo.performClick();
		Phone.press(AlertDialog.BUTTON_POSITIVE); // Change

		// The chooser opens at the storage root, with the app's folder among its sub-folders
		AlertDialog chooser = latest();
		CharSequence[] items = shadowOf(chooser).getItems();
		// The app folder is created at first start, so it must already be a sub-folder of the
		// storage root.
		int appFolder = Arrays.asList(items).indexOf("Vintage 8mm");
		assertTrue(appFolder >= 0);
		assertEquals(root.getAbsolutePath(), shadowOf(chooser).getTitle().toString());

		shadowOf(chooser).clickOnItem(appFolder);
		assertEquals(new File(root, "Vintage 8mm").getAbsolutePath(), shadowOf(latest()).getTitle().toString());
		// The storage root has a parent, so ".." is listed first in the app folder's dialog.
		assertEquals("..", shadowOf(latest()).getItems()[0]);

		Phone.press(AlertDialog.BUTTON_NEUTRAL); // New folder
		((EditText) shadowOf(latest()).getView()).setText("Holidays");
		Phone.press(AlertDialog.BUTTON_POSITIVE);

		File holidays = new File(root, "Vintage 8mm/Holidays");
		assertTrue(holidays.isDirectory());
		assertEquals(holidays.getAbsolutePath(), shadowOf(latest()).getTitle().toString());

		// After going up, the list is ".." followed by the sorted sub-folders, so "Holidays" is at
		// index 1.
		shadowOf(latest()).clickOnItem(0); // ".." goes back up, where the new folder is listed
		assertEquals(Arrays.asList("..", "Holidays"), Arrays.asList(shadowOf(latest()).getItems()));
		shadowOf(latest()).clickOnItem(1);

		Phone.press(AlertDialog.BUTTON_POSITIVE); // Choose
		// Choose must both set the media directory in memory and persist it.
		assertEquals(holidays, Commons.mediaDirectory);
		assertEquals(holidays.getAbsolutePath(), Commons.mainActivity
				.getSharedPreferences(Commons.PREFS_FILE, Context.MODE_PRIVATE).getString("save_directory", null));
	}
}
