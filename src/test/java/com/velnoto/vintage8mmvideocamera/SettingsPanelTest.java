/*
 * Robolectric tests that drive the settings panel through taps and touches on its views, then
 * check what each step shows, hides, sets and stores. Each test starts the activity through
 * Phone.start, opens the panel with the settings icon and picks a tab. It then reads back view
 * visibility, the static fields of Effects and Commons, and the shared settings returned by
 * Phone.preferences.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

	/**
	 * Closed means the panel is GONE, the action row and the GL preview are VISIBLE again, and the
	 * open flag is cleared; the tests check this after a preset, after the pressed icon and after
	 * Back.
	 */
	private static void assertPanelClosed() {
		assertEquals(View.GONE, Views.settingsRoot.getVisibility());
		assertEquals(View.VISIBLE, Views.actionsLayout.getVisibility());
		assertEquals(View.VISIBLE, Commons.glesSurfaceView.getVisibility());
		assertFalse(Views.isSettingsOpen);
	}

	/**
	 * Reads the effects status line, which each toggle tap in assertToggle rewrites.
	 */
	private static String status() {
		return ((TextView) Views.effectsLayout.findViewById(R.id.effects_status)).getText().toString();
	}

	@Test
	public void settingsIconOpensThePanelAndEachTabShowsItsPane() {
		MainActivity activity = Phone.start().get();

		Phone.tap(Views.settingsIcon);
		assertEquals(View.VISIBLE, Views.settingsRoot.getVisibility());
		assertEquals(View.GONE, Commons.glesSurfaceView.getVisibility());
		assertEquals(View.GONE, Views.actionsLayout.getVisibility());
		assertTrue(Views.isSettingsOpen);
		assertTrue(Views.settingsPressedIcon.isShown());

		// tabs and panes are parallel arrays: after tabs[i] is tapped only panes[i] is VISIBLE, so
		// a tap on the manual tab (index 1) leaves the preset, settings and media panes GONE.
		View[] tabs = { Views.setPresets, Views.setManual, Views.setSettings, Views.setMedia };
		View[] panes = { Views.presetLayout, Views.manualLayout, Views.settingsLayout, Views.mediaLayout };
		for (int tab = 0; tab < tabs.length; tab++) {
			Phone.tap(tabs[tab]);
			for (int pane = 0; pane < panes.length; pane++) {
				assertEquals(tab == pane ? View.VISIBLE : View.GONE, panes[pane].getVisibility());
			}
		}
		// The manual tab shows the preview beside its sliders, and leaving it hides it again
		Phone.tap(Views.setManual);
		assertEquals(View.VISIBLE, Commons.glesSurfaceView.getVisibility());

		// Closing through the pressed icon also ends colour editing, so editingColors reads false.
		Phone.tap(Views.settingsPressedIcon);
		assertPanelClosed();
		assertFalse(Commons.editingColors);

		Phone.tap(Views.settingsIcon);
		// Back with the panel open closes it without raising a dialog, so the latest alert dialog
		// stays null.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertPanelClosed();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void preset1930sSetsSlidersAndTogglesClosesAndSaves() {
		Phone.start(); // with the 1960s preset: vignette and grain on, edge fade, leak and screen off
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.nineteenThirty);

		SeekBar[] sliders = { Views.saturation, Views.contrast, Views.brightness, Views.redLows, Views.redHighs,
				Views.greenLows, Views.greenHighs, Views.blueLows, Views.blueHighs };
		// Progress for each slider, in the order of sliders; each effect value is its progress
		// over 10, so contrast 14 gives 1.4, red lows 3 give 0.3 and saturation 0 leaves
		// desaturation at 0.
		int[] progress = { 0, 14, 10, 3, 1, 0, 0, 0, 0 };
		float[] values = { Effects.desaturation, Effects.contrast, Effects.brightness, Effects.redShadow, Effects.redHighs,
				Effects.greenShadow, Effects.greenHighs, Effects.blueShadow, Effects.blueHighs };
		for (int i = 0; i < sliders.length; i++) {
			assertEquals(progress[i], sliders[i].getProgress());
			assertEquals(progress[i] / 10f, values[i], 0.001f);
		}
		// The preset also sets the toggles: worn and leak 0, grain 0.5, vignette 1.7 and the
		// screen on at full alpha, and it closes the panel.
		assertEquals(0f, Effects.worn, 0.001f);
		assertEquals(0.5f, Effects.grain, 0.001f);
		assertEquals(1.7f, Effects.vignette, 0.001f);
		assertEquals(0f, Effects.leak, 0.001f);
		assertEquals(1f, Effects.screen, 0.001f);
		assertEquals(1f, Views.screenSetting.getAlpha(), 0.001f);
		assertPanelClosed();

		// The defaults of -1, or the opposite boolean, make a key the preset did not store fail
		// the check.
		assertEquals(14, Phone.preferences().getInt("contrast_setting", -1));
		assertEquals(3, Phone.preferences().getInt("red_lows", -1));
		assertEquals(0, Phone.preferences().getInt("blue_lows", -1));
		assertTrue(Phone.preferences().getBoolean("screen", false));
		assertTrue(Phone.preferences().getBoolean("vignette", false));
		assertFalse(Phone.preferences().getBoolean("worn", true));
	}

	@Test
	public void colourTabShowsItsSlidersAndADragSetsAndStoresItsValue() {
		Phone.start();
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setManual);
		assertEquals(View.VISIBLE, Views.blueSettingsLayout.getVisibility());

		Phone.tap(Views.greenSetting);
		assertEquals(View.VISIBLE, Views.greenSettingsLayout.getVisibility());
		assertEquals(View.GONE, Views.blueSettingsLayout.getVisibility());
		assertEquals(View.GONE, Views.redSettingsLayout.getVisibility());
		assertEquals(View.GONE, Views.colorSettingsLayout.getVisibility());

		// A finger drags the green shadows slider from its left end to its right end
		SeekBar slider = Views.greenLows;
		// The touches run at the slider's mid-height so they land on the track: down at x 0, a
		// move to half the width, then up at the full width.
		float y = slider.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
		// While the finger moves, the effect already follows the progress, but the stored value
		// still reads 0 until the finger lifts.
		assertEquals(slider.getProgress() / 10f, Effects.greenShadow, 0.001f);
		assertEquals(0, Phone.preferences().getInt("green_lows", -1));
		slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));

		// Lifting at the right end leaves the progress at its max, the effect at max over 10, and
		// the max stored under green_lows.
		assertEquals(slider.getMax(), slider.getProgress());
		assertEquals(slider.getMax() / 10f, Effects.greenShadow, 0.001f);
		assertEquals(slider.getMax(), Phone.preferences().getInt("green_lows", -1));
	}

	/** A tap on an effect toggle, and what it should show, hold and store after it. */
	private static void assertToggle(TextView toggle, String status, float alpha, String key, boolean stored) {
		Phone.tap(toggle);
		assertEquals(alpha, toggle.getAlpha(), 0.001f);
		assertEquals(status, status());
		// The default is the opposite of the expected value, so an absent key fails instead of
		// passing.
		assertEquals(stored, Phone.preferences().getBoolean(key, !stored));
	}

	@Test
	public void effectTogglesFlipDimWriteTheStatusAndSave() {
		Phone.start(); // vignette on, fullscreen off
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setManual);

		// Off dims the toggle to alpha 0.3 and sets its effect to 0; on brings alpha back to 1
		// and, for the vignette, the 1.7 strength.
		assertToggle(Views.vignetteSetting, "VIGNETTE OFF", 0.3f, "vignette", false);
		assertEquals(0f, Effects.vignette, 0.001f);
		assertToggle(Views.vignetteSetting, "VIGNETTE ON", 1f, "vignette", true);
		assertEquals(1.7f, Effects.vignette, 0.001f);

		assertToggle(Views.fullscreenSetting, "FULLSCREEN ON", 1f, "fullscreen", true);
		assertEquals(1f, Effects.fullscreen, 0.001f);
		assertToggle(Views.fullscreenSetting, "FULLSCREEN OFF", 0.3f, "fullscreen", false);
		assertEquals(0f, Effects.fullscreen, 0.001f);
	}

	@Test
	public void portraitRotatesTheThreeIconsAndIsSaved() {
		Phone.start();
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setSettings);

		Phone.tap(Views.orientationCheckbox);
		assertTrue(Commons.portraitMode);
		assertTrue(Phone.preferences().getBoolean("portrait", false));
		Matrix turned = new Matrix();
		// Expected icon matrix: a 270 degree turn about the point 32,32; Matrix.equals compares
		// the matrix values.
		turned.postRotate(270, 32, 32);
		for (View icon : new View[] { Views.recordIcon, Views.pictureIcon, Views.settingsIcon }) {
			assertEquals(turned, ((android.widget.ImageView) icon).getImageMatrix());
		}

		Phone.tap(Views.orientationCheckbox);
		assertFalse(Commons.portraitMode);
		assertFalse(Phone.preferences().getBoolean("portrait", true));
		for (View icon : new View[] { Views.recordIcon, Views.pictureIcon, Views.settingsIcon }) {
			// Unticking returns each icon to the identity matrix, and portrait is stored as false.
			assertTrue(((android.widget.ImageView) icon).getImageMatrix().isIdentity());
		}
	}

	@Test
	public void restoreDefaultSaveLocation() {
		File elsewhere = new File(Environment.getExternalStorageDirectory(), "Elsewhere");
		// commit writes the folder before the start, so the app opens with Elsewhere as its save
		// folder and the dialog message names it.
		Phone.preferences().edit().putBoolean("settings_initiated", true).putString("save_directory", elsewhere.getAbsolutePath()).commit();
		Phone.start();
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setSettings);

		Phone.tap(Views.saveTo);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(elsewhere.getAbsolutePath()));
		// The neutral button of the save-to dialog sets the folder back to Vintage 8mm under
		// external storage and stores that path.
		Phone.press(AlertDialog.BUTTON_NEUTRAL);

		File folder = new File(Environment.getExternalStorageDirectory(), "Vintage 8mm");
		assertEquals(folder, Commons.mediaDirectory);
		assertEquals(folder.getAbsolutePath(), Phone.preferences().getString("save_directory", null));
	}
}
