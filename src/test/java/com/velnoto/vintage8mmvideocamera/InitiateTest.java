/*
 * Checks start-up in two cases. On a first start, the 1960s effect preset is applied and the
 * "Vintage 8mm" folder is created and stored. On a later start (settings_initiated already set),
 * stored settings and folder are restored and no preset runs.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitiateTest {

	@Test
	public void firstStartAppliesThe1960sPresetAndStoresTheMediaFolder() {
		Phone.start();

		assertEquals(View.GONE, Views.loadingLayout.getVisibility());
		assertEquals(View.VISIBLE, Views.actionsLayout.getVisibility());
		// The GL surface is attached directly to the root layout once start-up ends.
		assertSame(Commons.rootLayout, Commons.glesSurfaceView.getParent());

		// These are the effect values the first-start preset sets.
		assertEquals(0.5f, Effects.desaturation, 0.001f);
		assertEquals(0.7f, Effects.contrast, 0.001f);
		assertEquals(0.2f, Effects.blueShadow, 0.001f);
		assertEquals(1.7f, Effects.vignette, 0.001f);
		assertEquals(0.5f, Effects.grain, 0.001f);
		assertEquals(0.0f, Effects.screen, 0.001f);

		File folder = new File(Environment.getExternalStorageDirectory(), "Vintage 8mm");
		assertTrue(folder.isDirectory());
		assertEquals(folder.getAbsolutePath(), Phone.preferences().getString("save_directory", null));
		assertTrue(Phone.preferences().getBoolean("settings_initiated", false));
		assertTrue(Phone.preferences().getBoolean("vignette", false));
		// Settings are stored as progress steps of ten times the effect: 0.5 desaturation is
		// stored as 5.
		assertEquals(5, Phone.preferences().getInt("desaturation_setting", -1));
	}

	@Test
	public void laterStartRestoresStoredSettingsAndFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "Elsewhere");
		Phone.preferences().edit().putBoolean("settings_initiated", true).putString("save_directory", folder.getAbsolutePath())
				.putInt("contrast_setting", 14).putBoolean("grain", true).commit();

		Phone.start();

		assertEquals(folder, Commons.mediaDirectory);
		assertTrue(folder.isDirectory());
		// Stored contrast 14 sets the seek bar to 14 and the effect to 14 / 10 = 1.4.
		assertEquals(14, Views.contrast.getProgress());
		assertEquals(1.4f, Effects.contrast, 0.001f);
		// A stored grain flag of true turns grain on at 0.5 and shows its setting fully opaque.
		assertEquals(0.5f, Effects.grain, 0.001f);
		assertEquals(1.0f, Views.grainSetting.getAlpha(), 0.001f);
		assertEquals("GRAIN ON", ((TextView) Views.effectsLayout.findViewById(R.id.effects_status)).getText().toString());
		// No preset ran
		assertEquals(0.0f, Effects.vignette, 0.001f);
	}
}
