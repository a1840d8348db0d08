package com.velnoto.vintage8mmvideocamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnoto.common.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start on this machine: runs MainActivity as a landscape phone with a back and a front
 * camera, waits for Initiate, taps the views named in -Dtaps (ids, comma-separated), saves
 * target/screen.png, prints what the screen shows and copies the media folder to target/media.
 * Between taps it stands for the GL thread: a second of frames while recording, one frame when a
 * picture is asked for.
 * Run with: mvn test -Dtest=Start [-Dtaps=record_icon,record_progress_icon,stop_icon]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Phone.start().get();
		View screen = activity.getWindow().getDecorView();
		for (String name : System.getProperty("taps", "").split(",")) {
			if (!name.isEmpty()) {
				System.out.println("Tap " + name);
				activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				if (Commons.isRecording) {
					Phone.drawFrames(Commons.targetFramerate);
				}
				if (Commons.isPicturing) {
					Phone.drawFrame();
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + ", saved to " + png);
		print(screen, "");
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		File media = new File("target/media");
		media.mkdirs();
		for (File file : Commons.mediaDirectory.listFiles(File::isFile)) {
			Files.copy(file.toPath(), new File(media, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Media " + file.getName() + " " + file.length() + " bytes, copied to target/media");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + name + text + " at " + view.getLeft() + ","
				+ view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
