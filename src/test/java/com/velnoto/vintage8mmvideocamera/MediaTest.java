/*
 * Tests the media tab, which pages through pictures and videos in the media folder, with a
 * thumbnail per page. Helpers write a solid-colour JPEG and register it in the media store, open
 * the tab and wait for its background load. They also reach into the pager's pages, read a page's
 * thumbnail and compare colours loosely. act taps the page on screen and picks an entry from its
 * action menu. The tests cover paging order, video frames, a missing media provider,
 * view/share/delete and rows removed by another app.
 */
package com.velnoto.vintage8mmvideocamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/**
	 * Both names match the app's picture pattern and differ only in the date part.
	 */
	private static final String OLDER = "vintage_20260101_100000_picture.jpg";
	private static final String NEWER = "vintage_20260102_100000_picture.jpg";

	/** A picture saved and registered as the renderer does it, last modified at time. */
	private static Uri picture(String name, int color, long time) throws Exception {
		File file = new File(Commons.mediaDirectory, name);
		// A solid colour survives JPEG compression well enough for a single-pixel colour check.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The modified time is set after the stream is closed, so writing cannot reset it.
		file.setLastModified(time);
		return Phone.register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
	}

	private static ViewPager pager() {
		return (ViewPager) Views.mediaLayout.findViewById(R.id.media_pager);
	}

	private static void openMediaTab() {
		Phone.tap(Views.settingsIcon);
		Phone.tap(Views.setMedia);
		Phone.idleUntil(() -> Views.loadingLayout.getVisibility() == View.GONE);
	}

	/** The page at position, as the pager holds it. */
	private static MediaFragment page(int position) {
		return (MediaFragment) pager().getAdapter().instantiateItem(pager(), position);
	}

	private static Bitmap thumbnail(int position) {
		ImageView preview = (ImageView) page(position).getView().findViewById(R.id.media_image_preview);
		return ((BitmapDrawable) preview.getDrawable()).getBitmap();
	}

	/**
	 * Sums the absolute red, green and blue differences and accepts below 30, to allow for JPEG
	 * and decode loss. For example, red decoded as (250, 4, 3) differs by 5 + 4 + 3 = 12 and
	 * passes.
	 */
	private static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
	}

	@Test
	public void mediaTabPagesTheFolderOldestFirstOpenOnTheNewestEachWithItsThumbnail() throws Exception {
		Phone.start();
		// The newer picture is written first but given the later time, so creation order cannot
		// explain the oldest-first result.
		picture(NEWER, Color.BLUE, 2_000_000_000_000L);
		picture(OLDER, Color.RED, 1_000_000_000_000L);
		// A file that is not app media must be left out of the pager.
		new File(Commons.mediaDirectory, "notes.txt").createNewFile();

		openMediaTab();
		assertArrayEquals(new String[] { OLDER, NEWER }, ((MediaAdapter) pager().getAdapter()).previewPaths);
		// The pager opens on the last index, which is the newest item.
		assertEquals(1, pager().getCurrentItem());
		assertEquals(OLDER, page(0).previewPath);
		assertTrue(near(Color.RED, thumbnail(0).getPixel(10, 10)));
		assertEquals(NEWER, page(1).previewPath);
		assertTrue(near(Color.BLUE, thumbnail(1).getPixel(10, 10)));

		// With the folder emptied, tapping the media tab again shows a toast and leaves the pager
		// with no adapter.
		for (File file : Commons.mediaDirectory.listFiles()) {
			file.delete();
		}
		Phone.tap(Views.setMedia);
		assertEquals("No Vintage media found.", ShadowToast.getTextOfLatestToast());
		assertNull(pager().getAdapter());
	}

	@Test
	public void videoPageShowsItsFrameAndThePlayOverlay() throws Exception {
		Phone.start();
		File video = new File(Commons.mediaDirectory, "vintage_20260101_100000_video.mp4");
		// Needs ffmpeg on the host to make a one-second 320x240 solid green clip; a non-zero exit
		// fails the test.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i",
				"color=c=green:s=320x240:d=1", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		Phone.register(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

		openMediaTab();
		Bitmap frame = thumbnail(0);
		assertEquals(320, frame.getWidth());
		// The centre pixel of the frame must be close to the clip's green.
		assertTrue(near(Color.rgb(0, 128, 0), frame.getPixel(160, 120)));
		assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.media_play_icon).getVisibility());
	}

	@Test
	public void withTheMediaStoreGoneThePageLoadsNoThumbnailAndTheAppGoesOn() throws Exception {
		Phone.start();
		picture(OLDER, Color.RED, 1_000_000_000_000L);
		// The media provider answers no cursor, as when it cannot be reached
		ShadowContentResolver.registerProviderInternal("media", null);

		openMediaTab();
		// The page must finish without a thumbnail and without a stored crash report, showing the
		// null cursor is handled.
		assertFalse(page(0).lmTask.isLoaded);
		assertNull(Phone.preferences().getString("crash_report", null));
	}

	/** Taps the page on screen and picks an action. */
	private static void act(String action) {
		// Clearing old dialogs means the latest dialog afterwards is the menu this tap opened.
		ShadowAlertDialog.reset();
		// The page is the fragment's own layout, inside the frame the support library wraps it in
		((View) page(pager().getCurrentItem()).getView().findViewById(R.id.media_image_preview).getParent()).performClick();
		AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		int item = Arrays.asList(shadowOf(actions).getItems()).indexOf(action);
		// Besides finding the action, this checks the menu order View, Share, Delete.
		assertEquals(Arrays.asList("View", "Share", "Delete").indexOf(action), item);
		shadowOf(actions).clickOnItem(item);
		// Idling runs what the chosen item posts, so started activities and dialogs can be read
		// right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void viewShareAndDeleteTheItemOnScreen() throws Exception {
		MainActivity activity = Phone.start().get();
		picture(OLDER, Color.RED, 1_000_000_000_000L);
		Uri newer = picture(NEWER, Color.BLUE, 2_000_000_000_000L);
		openMediaTab();

		act("View");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(newer, view.getData());
		assertEquals("image/jpeg", view.getType());

		act("Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(newer, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/jpeg", share.getType());

		act("Delete");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete?", shadowOf(confirm).getMessage().toString());
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		// Deletion reloads the tab in the background, so the test waits for loading to end.
		Phone.idleUntil(() -> Views.loadingLayout.getVisibility() == View.GONE);

		assertFalse(new File(Commons.mediaDirectory, NEWER).exists());
		try (Cursor row = activity.getContentResolver().query(newer, null, null, null, null)) {
			// The media store row must be gone as well as the file.
			assertEquals(0, row.getCount());
		}
		assertArrayEquals(new String[] { OLDER }, ((MediaAdapter) pager().getAdapter()).previewPaths);
		assertEquals(OLDER, page(0).previewPath);
		assertTrue(near(Color.RED, thumbnail(0).getPixel(10, 10)));
	}

	@Test
	public void viewAndShareOfAnItemTheMediaStoreNoLongerHoldsStartNothing() throws Exception {
		MainActivity activity = Phone.start().get();
		Uri older = picture(OLDER, Color.RED, 1_000_000_000_000L);
		openMediaTab();
		// Another app removes the row after the page has loaded
		activity.getContentResolver().delete(older, null, null);

		// With the row gone, both View and Share must show the error toast and start no activity.
		for (String action : new String[] { "View", "Share" }) {
			act(action);
			assertEquals("There was an error retrieving media.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}
}
