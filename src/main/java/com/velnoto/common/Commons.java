/*
 * Holds the app's shared state in static fields and runs the path from camera to saved file.
 * initiateCamera opens a camera and picks five preview sizes. layFFMPEGPipes starts an external
 * ffmpeg process that reads raw RGBA frames on its stdin. stopRecording ends that process and
 * remuxes the video with recorded, custom or silent audio, then adds the result to the media
 * store. Recording moves through startRecording, pauseRecording and stopRecording, which set the
 * isRecording and isPaused flags that the elapsed-time timers read. mainActivity must be set
 * before nearly every method, and prepareFFMPEG must have copied the binary before any ffmpeg
 * command runs.
 */
package com.velnoto.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnoto.vintage8mmvideocamera.Effects;
import com.velnoto.vintage8mmvideocamera.R;
import com.velnoto.vintage8mmvideocamera.Views;
import com.sonymobile.camera.addon.capturingmode.CapturingModeSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so all callers share one camera, one ffmpeg process, one audio recorder
 * and one set of recording flags.
 */
@SuppressLint("NewApi")
public class Commons {

	/**
	 * volatile makes a write on one thread, such as stopRecording clearing isRecording, visible to
	 * reads made on other threads.
	 */
	public static volatile boolean isRecording, isPicturing;
	public static boolean isInitiated, isFrontFacing, isPaused, hasFrontCamera;
	public static boolean portraitMode, recordAudio, editingColors, skipFrame, isInstantiated;
	/**
	 * targetFrametime is derived in initiateCamera as whole milliseconds per frame;
	 * currentResolutionIndex addresses the five entries of supportedResolutions and is what
	 * setSettings persists.
	 */
	public static int targetFrametime, targetFramerate, currentResolutionIndex;
	/**
	 * The frame size comes from the chosen preview size and becomes the -s argument given to
	 * ffmpeg, so it must match the size of the frames actually sent down the pipe.
	 */
	public static float currentFrameWidth, currentFrameHeight, currentScreenWidth, currentScreenHeight;
	public static int frameCount;
	/**
	 * Counts audio segments: startRecording sets it to 1, setupAudioRecorder names its file from
	 * scenes - 1, and concatAudio and addRecordedAudio walk tempAudio0 through tempAudio(scenes -
	 * 1).
	 */
	public static int scenes;
	/**
	 * The two measure counts are 500 ms ticks of the on-screen recording clocks, one for the
	 * standard layout and one for the Z1 layout.
	 */
	public static long startTime, timeMeasureCount, z1TimeMeasureCount, z1StartTime, frameDelta;
	public static float lastPTS;
	
	public static Camera camera;
	public static GLESSurfaceView glesSurfaceView;
	public static MediaRecorder audioRecorder;
	public static RelativeLayout rootLayout;
	/**
	 * Each timer is cancelled and replaced when a recording starts, so at most one ticks per
	 * layout.
	 */
	public static Timer recordingTimer, z1RecordingTimer;
	/**
	 * lastVideoFilename first names ffmpeg's raw output and is then replaced by the remuxed file's
	 * name; an empty customTrackFilename means no custom track, so microphone audio is recorded
	 * when sound is on.
	 */
	public static String lastPictureFilename, lastVideoFilename, customTrackFilename;
	/**
	 * Every temporary and final media path is built by concatenating this directory with a file
	 * name.
	 */
	public static File mediaDirectory;
	/**
	 * Filled by initiateCamera with exactly five preview sizes, ordered from the smallest to the
	 * widest width class.
	 */
	public static List<Camera.Size> supportedResolutions;
	public static FragmentActivity mainActivity;
	
	public static String ffmpegLocation, fontLocation;

	/**
	 * ffmpegPipe is the stdin of ffmpegProcess while recording. The conversion methods later reuse
	 * ffmpegProcess for each short-lived ffmpeg run, replacing the reference every time.
	 */
	public static OutputStream ffmpegPipe;
	public static Process ffmpegProcess;

	//galaxy note edition
	public static boolean galaxyNoteEdition;

	//sony Z1
	public static boolean z1Version, z1CameraCaptureMode, z1PictureMode, z1InModeSelect;
	public static ViewGroup z1ModeSelectorContainer;
	public static CapturingModeSelector z1CameraModeSelector;
	public static String z1ThumbnailLocation, z1LastPictureLocation, z1LastVideoLocation, z1SecondLastPictureLocation, z1SecondLastVideoLocation;
	public static Uri z1ThumbnailURI;
	/**
	 * A second-last date of -1 marks that there was no second item, so the newest item's ID and
	 * location were copied into the second-last fields.
	 */
	public static long z1LastPictureID, z1LastVideoID, z1LastVideoDate, z1LastPictureDate, z1SecondLastPictureID, z1SecondLastVideoID, z1SecondLastVideoDate, z1SecondLastPictureDate;
	public static int currentMediaSelection;

	//sharedPreferences
	public static final String PREFS_FILE = "Vintage8mmPreferences";

	/**
	 * Needs mainActivity and targetFramerate set first. If targetFramerate is 0, the float
	 * division gives infinity and the int cast yields Integer.MAX_VALUE. The method resets the
	 * per-session flags, opens a camera, configures it and binds the preview texture.
	 */
	public static void initiateCamera() {

		Point size = new Point();
		// getSize exists from API 13; older systems fall back to the Display width and height
		// getters.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			mainActivity.getWindowManager().getDefaultDisplay().getSize(size);
		}
		else {
			size.x = mainActivity.getWindowManager().getDefaultDisplay().getWidth();
			size.y = mainActivity.getWindowManager().getDefaultDisplay().getHeight();
		}

		currentScreenWidth = size.x;
		currentScreenHeight = size.y;

		targetFrametime = (int)(1000.0f/targetFramerate);
		isFrontFacing = false;
		recordAudio = false;
		portraitMode = false;
		skipFrame = false;
		editingColors = false;
		lastPictureFilename = "";
		lastVideoFilename = "";
		customTrackFilename = "";

		camera = null;

		SharedPreferences sp = mainActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		// Opens the first front-facing camera found. If there is none, camera stays null and the
		// whole configuration block below is skipped.
		if(sp.getBoolean("front_camera", false)) {

			Camera.CameraInfo ci = new Camera.CameraInfo();
			int cameras = Camera.getNumberOfCameras();
			for(int i = 0; i < cameras; i++) {

				Camera.getCameraInfo(i, ci);

				if(ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						camera = Camera.open(i);
					}
					catch(Exception cef) {
						// releaseCamera catches its own exceptions, so calling it while camera is
						// still null only prints messages; the second open is the only retry, and
						// a failure there propagates.
						releaseCamera();
						camera = null;
						camera = Camera.open(i);
					}
					
					isFrontFacing = true;
					break;
				}
			}
		}
		else {

			try {
				camera = null;
				// Camera.open() with no argument opens the default back camera and can return null
				// when there is none, which again skips configuration below.
				camera = Camera.open();
			}
			catch(Exception up) {
				throw new RuntimeException("Can't set camera in initiateCamera()");
			}
		}
		
		if(camera != null) {
			
			Camera.Parameters p = camera.getParameters();
			List<String> supportedFocusModes = p.getSupportedFocusModes();

			// Continuous video focus is set only when the device lists it, since setting an
			// unsupported mode can make setParameters fail.
			if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			List<Camera.Size> allResolutions = p.getSupportedPreviewSizes();
			supportedResolutions = new ArrayList<Camera.Size>();

			//get low resolution
			int lowest = 9999, lowIndex = 0, med = 0, medIndex = 0, high = 0, highIndex = 0;

			// The five passes keep, by width: the smallest, the widest at or below 320, 480 and
			// 640, and the widest overall. For widths 176, 320, 640 and 1280 the list becomes 176,
			// 320, 320, 640 and 1280, so entries can repeat. Strict comparisons keep the first
			// index on ties.
			for(int i = 0; i < allResolutions.size(); i++) {

				if(allResolutions.get(i).width < lowest) {
					lowest = allResolutions.get(i).width;
					lowIndex = i;
				}
			}
			supportedResolutions.add(allResolutions.get(lowIndex));

			//get lowish resolution (320)
			for(int i = 0; i < allResolutions.size(); i++) {

				// If no width is 320 or less, medIndex stays 0, so the entry added is the camera's
				// first listed size rather than the smallest one.
				if(allResolutions.get(i).width <= 320 && allResolutions.get(i).width > med) {
					med = allResolutions.get(i).width;
					medIndex = i;
				}
			}
			supportedResolutions.add(allResolutions.get(medIndex));

			//get medium resolution (480)
			med = 0;
			medIndex = 0;
			for(int i = 0; i < allResolutions.size(); i++) {

				if(allResolutions.get(i).width <= 480 && allResolutions.get(i).width > med) {
					med = allResolutions.get(i).width;
					medIndex = i;
				}
			}
			supportedResolutions.add(allResolutions.get(medIndex));

			//get medium-high resolution (640)
			med = 0;
			medIndex = 0;
			for(int i = 0; i < allResolutions.size(); i++) {

				if(allResolutions.get(i).width <= 640 && allResolutions.get(i).width > med) {
					med = allResolutions.get(i).width;
					medIndex = i;
				}
			}
			supportedResolutions.add(allResolutions.get(medIndex));

			//get high resolution
			for(int i = 0; i < allResolutions.size(); i++) {

				if(allResolutions.get(i).width > high) {
					high = allResolutions.get(i).width;
					highIndex = i;
				}
			}
			supportedResolutions.add(allResolutions.get(highIndex));

			// The stored index must be 0..4 to address the five entries above. Initiate's
			// onPostExecute sets the radios from it on the UI thread.
			int res = sp.getInt("resolution", 1);
			// With no stored value the index is 1, the widest size at or below 320.
			currentFrameWidth = supportedResolutions.get(res).width;
			currentFrameHeight = supportedResolutions.get(res).height;
			currentResolutionIndex = res;

			p.setPreviewSize((int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight);

			// On rejection it tries three things in turn. First it releases the camera, reopens
			// the default one (searching for a front camera only if that returns null) and
			// reapplies p. Next it changes only the preview size on the new camera's own
			// parameters. Last it falls back to entry 0, the smallest width.
			try {
				camera.setParameters(p);
			}
			catch(Exception e) {
				try {
					camera.release();
				}
				catch(Exception re) { }

				try {
					camera = Camera.open();
					if(camera == null) {
						Camera.CameraInfo ci = new Camera.CameraInfo();
						int cameras = Camera.getNumberOfCameras();
						for(int i = 0; i < cameras; i++) {
							Camera.getCameraInfo(i, ci);
							if(ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
								try {
									camera = Camera.open(i);
								}
								catch(Exception cef) {
									releaseCamera();
									camera = Camera.open(i);
								}
								isFrontFacing = true;
								break;
							}
						}
					}
					camera.setParameters(p);
				}
				catch(Exception ee) {
					// p2 starts from the reopened camera's own parameters, so everything except
					// the preview size keeps that camera's defaults.
					Camera.Parameters p2 = camera.getParameters();
					p2.setPreviewSize((int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight);
					try {
						camera.setParameters(p2);
					}
					catch(Exception ooo) {

						// currentFrameWidth and currentFrameHeight are updated with the fallback
						// size so the later ffmpeg -s argument still matches the frames.
						Camera.Parameters p3 = camera.getParameters();
						if(supportedResolutions.size() > 0) {
							p3.setPreviewSize(supportedResolutions.get(0).width, supportedResolutions.get(0).height);
							currentFrameWidth = supportedResolutions.get(0).width;
							currentFrameHeight = supportedResolutions.get(0).height;
						}
						else {
							p3.setPreviewSize(allResolutions.get(allResolutions.size() - 1).width, allResolutions.get(allResolutions.size() - 1).height);
							currentFrameWidth = allResolutions.get(allResolutions.size() - 1).width;
							currentFrameHeight = allResolutions.get(allResolutions.size() - 1).height;
						}
						camera.setParameters(p3);
					}
				}
			}

			try {
				// The preview texture is bound only when a surface view exists; addPreviewSurface
				// creates it, and shutdownCamera clears it to null.
				if(glesSurfaceView != null) {
					camera.setPreviewTexture(Shaders.previewImageSurface);
				}
			}
			catch(Exception e) {
				throw new RuntimeException("Couldn't set Preview Texture.");
			}

			// A newly opened camera always starts with no recording, pause or picture in progress
			// and with zero scenes.
			isRecording = false;
			isPaused = false;
			isPicturing = false;
			scenes = 0;
		}
	}

	/**
	 * The index is stored here before the task runs, so setSettings persists the new choice even
	 * while the switch is still in progress; the black loading overlay is shown first.
	 */
	public static void changeResolution(int newResolution, boolean andSwitchToFront) {

		Views.loadingLayout.setBackgroundColor(Color.parseColor("#ff000000"));
		Views.showLoading(true);

		ChangeResolution cr = new ChangeResolution();
		cr.newResolution = newResolution;
		currentResolutionIndex = newResolution;
		cr.changeToFront = andSwitchToFront;
		cr.execute();
	}

	public static void changeFrontFacing(boolean frontFacing) {

		Views.loadingLayout.setBackgroundColor(Color.parseColor("#ff000000"));
		Views.showLoading(true);

		// Like changeResolution, this hands the work to a task run through execute() after showing
		// the black loading overlay.
		ChangeFrontFacing cff = new ChangeFrontFacing();
		cff.frontFacing = frontFacing;
		cff.execute();
	}

	/**
	 * Each step has its own try, so a failed stopPreview still lets release run. The field is not
	 * cleared, so callers that reopen must assign camera again.
	 */
	public static void releaseCamera() {

		try {
			camera.stopPreview();
		}
		catch(Exception e) {
			System.out.println("Stopping preview failed");
		}

		try {
			camera.release();
		}
		catch(Exception re) {
			System.out.println("Releasing camera failed");
		}
	}

	//also removes the preview surface view.
	public static void shutdownCamera() {

		// An active or paused recording is finished before the camera goes. When paused,
		// pauseRecording already stopped and released the audio recorder, so false keeps it from
		// being stopped a second time.
		if(isRecording) {
			stopRecording(true);
		}
		else if(isPaused) {
			stopRecording(false);
		}

		try {
			// The preview texture is detached before release so the camera no longer feeds a
			// surface that is about to be removed.
			camera.stopPreview();
			camera.setPreviewTexture(null);
		}
		catch(Exception cp) { }
		try {
			camera.release();
		}
		catch(Exception re) { }

		// The view is removed and the field nulled so addPreviewSurface can add a fresh one, and
		// initiateCamera then skips binding the texture.
		if(glesSurfaceView != null) {
			rootLayout.removeView(glesSurfaceView);
			glesSurfaceView = null;
		}
	}

	/**
	 * Setting one alignment rule and clearing the opposite one with 0 keeps the view anchored to a
	 * single edge: right while the preview is shown and colours are edited, left while hidden.
	 */
	public static void toggleMediaPreview(boolean showPreview) {

		if(showPreview) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)glesSurfaceView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			glesSurfaceView.setLayoutParams(params);

			Commons.editingColors = true;
			glesSurfaceView.invalidate();

			glesSurfaceView.setVisibility(View.VISIBLE);
		}
		else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)Commons.glesSurfaceView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			glesSurfaceView.setLayoutParams(params);

			Commons.editingColors = false;
			glesSurfaceView.invalidate();

			glesSurfaceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the surface view at full parent size, vertically centred.
	 */
	public static void addPreviewSurface() {

		Commons.glesSurfaceView = new GLESSurfaceView(Commons.mainActivity);
		Commons.glesSurfaceView.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		glesSurfaceView.setLayoutParams(rl);

		if(z1Version) {
			// On the Z1 layout index 0 puts the surface behind the other children, since the first
			// child is drawn first; otherwise it is appended on top.
			Commons.rootLayout.addView(Commons.glesSurfaceView, 0);
		}
		else {
			Commons.rootLayout.addView(Commons.glesSurfaceView);
		}
	}

	public static void setupAudioRecorder() {

		//Prepare media recorder for audio
		audioRecorder = new MediaRecorder();
		// MediaRecorder requires this order: source, then output format, then encoder, then output
		// file, then prepare.
		audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// With scenes set to 1 by startRecording, the file is tempAudio0.mp4, which is the name
		// addRecordedAudio expects for a single scene.
		audioRecorder.setOutputFile(mediaDirectory + "/tempAudio" + Integer.toString(scenes - 1) + ".mp4");

		//prepare audio encoder
		try {
			audioRecorder.prepare();
		}
		catch(Exception ie) {
			// A prepare failure becomes a RuntimeException, so startRecording stops before ffmpeg
			// is started.
			throw new RuntimeException("Preparing audio encoder");
		}
	}

	public static void startRecording() {

		// scenes must be set before setupAudioRecorder, whose file name depends on it.
		scenes = 1;

		//start audio recorder, if present
		if(recordAudio && customTrackFilename.length() < 1) {
			Commons.setupAudioRecorder();
		}

		Commons.lastPTS = 0;
		Commons.frameCount = 0;
		// ffmpeg is started, and lastVideoFilename set, before the microphone starts recording.
		layFFMPEGPipes();

		if(recordAudio && customTrackFilename.length() < 1) {
			Commons.audioRecorder.start();
		}
		Commons.isRecording = true;
		Commons.isPaused = false;
		if(!Commons.z1Version) {
			Commons.timeMeasureCount = 0;
			// Any earlier timer is cancelled so two clocks never tick on the same counter. The new
			// one fires immediately and then every 500 ms, and posts to the UI thread because it
			// updates views.
			if(recordingTimer != null) { recordingTimer.cancel(); }
			recordingTimer = new Timer();
			recordingTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if(Commons.isRecording) {
								// The counter advances every 500 ms, so count/2 is elapsed
								// seconds, shown as hours, minutes and seconds. Ticks while not
								// recording change nothing, so pauses are not counted.
								Views.timeMeasure.setText(String.format("%02d", Commons.timeMeasureCount/2/60/60)+":" + String.format("%02d", Commons.timeMeasureCount/2/60%60)+":" + String.format("%02d", Commons.timeMeasureCount/2%60));
								Commons.timeMeasureCount++;
							}
						}
					});
				}
			}, 0, 500);
		}
		else {
			z1TimeMeasureCount = 0;
			if(z1RecordingTimer != null) { z1RecordingTimer.cancel(); }
			z1RecordingTimer = new Timer();
			z1RecordingTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if(Commons.isRecording) {
								// Same format as the standard clock, for example a count of 7325
								// gives 3662 seconds, which shows as 01:01:02.
								Views.z1TimeMeasure.setText(String.format("%02d", Commons.z1TimeMeasureCount/2/60/60)+":" + String.format("%02d", Commons.z1TimeMeasureCount/2/60%60)+":" + String.format("%02d", Commons.z1TimeMeasureCount/2%60));
								z1TimeMeasureCount++;
							}
						}
					});
				}
			}, 0, 500);
		}
	}

	public static void pauseRecording() {

		// The timers keep firing, but their ticks do nothing while isRecording is false, so the
		// clock holds its value.
		Commons.isRecording = false;
		Commons.isPaused = true;
		if(recordAudio && customTrackFilename.length() < 1) {
			// The microphone recorder is stopped and released here and not restarted by this
			// method.
			Commons.audioRecorder.stop();
			Commons.audioRecorder.release();
		}
		if(!Commons.z1Version) {
			// The non-Z1 layout shows the pause and stop icons and hides the recording-progress
			// icon; the Z1 layout instead swaps the capture button's drawable.
			Views.pauseIcon.setVisibility(View.VISIBLE);
			Views.recordProgressIcon.setVisibility(View.GONE);
			Views.stopIcon.setVisibility(View.VISIBLE);
		}
		else {
			Views.z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_capture_button_video_icn));
		}
	}

	/**
	 * Closing ffmpegPipe ends ffmpeg's input so it can finish the file, and the output is then
	 * read to the end so the process is never blocked on a full output buffer, and the process is
	 * waited for. Only after that may the audio mux read lastVideoFilename.
	 */
	public static void stopRecording(boolean stopAudioToo) {

		// stopAudioToo is false when coming from a paused state, because pauseRecording already
		// stopped and released the recorder.
		if(stopAudioToo && recordAudio && customTrackFilename.length() < 1) {
			Commons.audioRecorder.stop();
			Commons.audioRecorder.release();
		}

		Commons.isRecording = false;
		Commons.isPaused = false;

		if(z1Version) {
			// Restores the Z1 controls to their idle look: record drawable hidden, settings
			// visible, video capture icon.
			Views.z1RecordDrawable.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.red_record_circle));
			Views.z1RecordDrawable.setVisibility(View.GONE);
			Views.settingsIcon.setVisibility(View.VISIBLE);
			Views.z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_capture_button_video_icn));
		}

		try {
			// Because layFFMPEGPipes merged stderr into stdout, this one reader drains all of
			// ffmpeg's output.
			BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String readLine;

			// Start ffmpeg
			System.out.println("*******Starting FFMPEG");

			//close ffmpeg and create it's video
			ffmpegPipe.close();
			readLine = ffmpegOutput.readLine();
			while(readLine != null)
			{
				//keep reading output of ffmpeg pipe so it doesn't get stuck
				readLine = ffmpegOutput.readLine();
			}
			ffmpegOutput.close();
			ffmpegProcess.waitFor();
			System.out.println("****ending FFMPEG****");
		}
		catch(Exception e) {
			// Any failure while closing, draining or waiting is rethrown, so the audio mux and
			// media-store insert below are skipped.
			throw new RuntimeException("Error ending FFMPEG.");
		}

		//if there is sound, process and remux audio / video
		if(recordAudio && customTrackFilename.length() < 1) {
			// Microphone audio exists only when sound is on and no custom track was chosen; a
			// chosen track is muxed instead, and with sound off a silent track is added. Each
			// branch replaces lastVideoFilename with its output.
			addRecordedAudio();
		}
		else if(recordAudio) {
			addCustomAudio();
		}
		else {
			addSilentAudio();
		}

		//adding video to the Media database
		ContentValues values = new ContentValues();
		// Registers the final remuxed file, not ffmpeg's raw output, because the branches above
		// have already renamed lastVideoFilename.
		values.put(MediaStore.Video.Media.DATA, lastVideoFilename);
		mainActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		Toast completeToast = Toast.makeText(mainActivity, "Video has been saved to media", Toast.LENGTH_SHORT);
		completeToast.show();

		//Set thumbnail
		if(z1Version) {

			// The thumbnail is refreshed after the insert so the media-store query can see the new
			// video.
			Commons.setThumbnail(false);
		}
	}

	/**
	 * Builds a 24-argument command in which ffmpeg reads raw RGBA frames of currentFrameWidth by
	 * currentFrameHeight from stdin at targetFramerate. The frames are flipped vertically and, in
	 * portrait, also transposed, then encoded as ultrafast zero-latency x264 with a keyframe
	 * interval of 10. At 640x480 each frame is 640*480*4 = 1,228,800 bytes.
	 */
	public static void layFFMPEGPipes() {

		//Prepare FFMPEG with the raw data coming from stdin
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String currentDateandTime = dateFormatter.format(new Date());
		// The array length must equal the number of arguments assigned; a slot left null makes
		// ProcessBuilder.start throw.
		String ffmpegCommand[] = new String[24];
		ffmpegCommand[0] = ffmpegLocation;
		ffmpegCommand[1] = "-f";
		ffmpegCommand[2] = "rawvideo";
		ffmpegCommand[3] = "-pix_fmt";
		ffmpegCommand[4] = "rgba";
		ffmpegCommand[5] = "-s";
		String resolution = Integer.toString((int)currentFrameWidth) + "x" + Integer.toString((int)currentFrameHeight);
		ffmpegCommand[6] = resolution;
		ffmpegCommand[7] = "-r";
		ffmpegCommand[8] = Integer.toString(targetFramerate);
		ffmpegCommand[9] = "-i";
		ffmpegCommand[10] = "-";
		ffmpegCommand[11] = "-vf";
		if(portraitMode) {
			ffmpegCommand[12] = "vflip,transpose=1";
		}
		else {
			ffmpegCommand[12] = "vflip";
		}
		ffmpegCommand[13] = "-vcodec";
		ffmpegCommand[14] = "libx264";
		ffmpegCommand[15] = "-preset";
		ffmpegCommand[16] = "ultrafast";
		ffmpegCommand[17] = "-g";
		ffmpegCommand[18] = "10";
		ffmpegCommand[19] = "-tune";
		ffmpegCommand[20] = "zerolatency";
		ffmpegCommand[21] = "-r";
		ffmpegCommand[22] = Integer.toString(targetFramerate);
		// The raw output ends in _video_.mp4, which keeps it apart from the _video.mp4 name the
		// remux methods write and then register.
		ffmpegCommand[23] = mediaDirectory + "/vintage_" + currentDateandTime + "_video_.mp4";
		lastVideoFilename = mediaDirectory + "/vintage_" + currentDateandTime + "_video_.mp4";

		ffmpegProcess = null;
		try {
			// stderr is merged into stdout so a single reader can drain everything ffmpeg prints;
			// otherwise an unread stream could fill up and stall the process.
			ffmpegProcess = new ProcessBuilder(ffmpegCommand).redirectErrorStream(true).start();
		} catch(Exception ie) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		if(ffmpegProcess != null)
		{
			// This is ffmpeg's stdin; closing it in stopRecording is what signals the end of the
			// input.
			ffmpegPipe = ffmpegProcess.getOutputStream();
		}
		System.out.println("FFMPEG pipes have been layed");
	}

	/**
	 * Restores the sliders, effects, sound mode and orientation saved by setSettings. Sliders
	 * default to 1 and flags to false. Effects that are off in the preferences are left untouched.
	 */
	public static void setLastSettings() {

		SharedPreferences sp = mainActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		Views.contrast.setProgress(sp.getInt("contrast_setting", 1));
		Views.saturation.setProgress(sp.getInt("desaturation_setting", 1));
		Views.brightness.setProgress(sp.getInt("brightness_setting", 1));

		Views.redLows.setProgress(sp.getInt("red_lows", 1));
		Views.redHighs.setProgress(sp.getInt("red_highs", 1));

		Views.blueLows.setProgress(sp.getInt("blue_lows", 1));
		Views.blueHighs.setProgress(sp.getInt("blue_highs", 1));

		Views.greenLows.setProgress(sp.getInt("green_lows", 1));
		Views.greenHighs.setProgress(sp.getInt("green_highs", 1));

		if(sp.getBoolean("worn", false)) {
			Views.wornSetting.setAlpha(1.0f);
			// Each enabled effect gets its on value and overwrites the same status text, so the
			// label shows the last enabled effect in this order: worn, grain, vignette, leak,
			// screen, fullscreen.
			Effects.worn = 1.3f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("EDGE FADE ON");
		}

		if(sp.getBoolean("grain", false)) {
			Views.grainSetting.setAlpha(1.0f);
			Effects.grain = 0.5f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("GRAIN ON");
		}

		if(sp.getBoolean("vignette", false)) {
			Views.vignetteSetting.setAlpha(1.0f);
			Effects.vignette = 1.7f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("VIGNETTE ON");
		}

		if(sp.getBoolean("leak", false)) {
			Views.leakySetting.setAlpha(1.0f);
			Effects.leak = 0.5f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("LIGHT LEAK ON");
		}

		if(sp.getBoolean("screen", false)) {
			Views.screenSetting.setAlpha(1.0f);
			Effects.screen = 1.0f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("SCREEN ON");
		}

		if(sp.getBoolean("fullscreen", false)) {
			Views.fullscreenSetting.setAlpha(1.0f);
			Effects.fullscreen = 1.0f;
			((TextView)Views.effectsLayout.findViewById(R.id.effects_status)).setText("FULLSCREEN ON");
		}

		if(sp.getBoolean("record_sound", false)) {

			recordAudio = true;

			// A saved track path longer than two characters selects custom audio; only the label
			// differs between the projector sound and any other MP3. Otherwise the microphone is
			// used and the track name is cleared.
			if(sp.getString("mp3_track", "").length() > 2) {

				if(sp.getString("mp3_track", "").contains("projector.mp3")) {

					customTrackFilename = sp.getString("mp3_track", "");
					Views.soundCheckbox.setText("Sound: Projector");
					Views.soundCheckbox.setChecked(true);
				}
				else {
					customTrackFilename = sp.getString("mp3_track", "");
					Views.soundCheckbox.setText("Sound: MP3");
					Views.soundCheckbox.setChecked(true);
				}
			}
			else {
				Views.soundCheckbox.setText("Sound: Record");
				Views.soundCheckbox.setChecked(true);
				customTrackFilename = "";
			}
		}

		if(sp.getBoolean("portrait", false)) {

			Views.orientationCheckbox.setChecked(true);
			portraitMode = true;

			// On the standard layout, one matrix rotates all three icons 270 degrees. The pivot is
			// the centre of the record icon's drawable and is applied to the picture and settings
			// icons as well.
			if(!z1Version) {
				//rotate all icons off the capture button
				Matrix m = new Matrix();

				Views.recordIcon.setScaleType(ImageView.ScaleType.MATRIX);
				Views.pictureIcon.setScaleType(ImageView.ScaleType.MATRIX);
				Views.settingsIcon.setScaleType(ImageView.ScaleType.MATRIX);

				m.postRotate(270, Views.recordIcon.getDrawable().getIntrinsicWidth()/2, Views.recordIcon.getDrawable().getIntrinsicHeight()/2);
				Views.recordIcon.setImageMatrix(m);
				Views.pictureIcon.setImageMatrix(m);
				Views.settingsIcon.setImageMatrix(m);

				Views.actionsLayout.invalidate();
			}
		}
	}

	/**
	 * Saves the current UI and state values. commit writes synchronously, and its result is not
	 * checked.
	 */
	public static void setSettings() {

		SharedPreferences.Editor spEditor = mainActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
		spEditor.putInt("contrast_setting", Views.contrast.getProgress());
		spEditor.putInt("desaturation_setting", Views.saturation.getProgress());
		spEditor.putInt("brightness_setting", Views.brightness.getProgress());

		spEditor.putInt("red_lows", Views.redLows.getProgress());
		spEditor.putInt("red_highs", Views.redHighs.getProgress());
		spEditor.putInt("blue_lows", Views.blueLows.getProgress());
		spEditor.putInt("blue_highs", Views.blueHighs.getProgress());
		spEditor.putInt("green_lows", Views.greenLows.getProgress());
		spEditor.putInt("green_highs", Views.greenHighs.getProgress());

		// Each effect is saved as on when its value reaches a threshold just below the value
		// setLastSettings restores. For example, a vignette of 1.7 is at least 1.6, so it saves
		// true, and a worn value of 1.3 is at least 1.2, so it saves true.
		spEditor.putBoolean("vignette", Effects.vignette >= 1.6f);
		spEditor.putBoolean("worn", Effects.worn >= 1.2f);
		spEditor.putBoolean("leak", Effects.leak >= 0.4f);
		spEditor.putBoolean("grain", Effects.grain >= 0.4f);
		spEditor.putBoolean("screen", Effects.screen >= 0.4f);
		spEditor.putBoolean("fullscreen", Effects.fullscreen >= 0.5f);

		spEditor.putInt("resolution", currentResolutionIndex);
		// The front-camera preference comes from the checkbox state rather than from
		// isFrontFacing.
		spEditor.putBoolean("front_camera", Views.frontCameraCheckbox.isChecked());
		spEditor.putBoolean("record_sound", recordAudio);
		spEditor.putString("mp3_track", customTrackFilename);
		spEditor.putBoolean("portrait", portraitMode);

		spEditor.commit();
	}

	/**
	 * Each tempAudioN.mp4 is first copied into an MPEG-TS file, because ffmpeg's concat protocol
	 * joins streams by byte concatenation. The TS files are then joined and written as
	 * tempAudio.mp4 with the ADTS-to-ASC filter for AAC in MP4.
	 */
	public static void concatAudio() {

		//First convert each .MP4 audio file to a .ts file (mpeg-ts non-corrupted encoded file)
		for(int i = 0; i < scenes; i++) {

			String mp4ToTs[] = new String[10];
			mp4ToTs[0] = ffmpegLocation;
			mp4ToTs[1] = "-i";
			mp4ToTs[2] = mediaDirectory + "/tempAudio" + Integer.toString(i) + ".mp4";
			mp4ToTs[3] = "-c";
			mp4ToTs[4] = "copy";
			mp4ToTs[5] = "-bsf:v";
			mp4ToTs[6] = "h264_mp4toannexb";
			mp4ToTs[7] = "-f";
			mp4ToTs[8] = "mpegts";
			mp4ToTs[9] = mediaDirectory + "/tsTempAudio" + Integer.toString(i) + ".ts";

			//Create ffmpeg converter process
			ffmpegProcess = null;
			try {
				ffmpegProcess = new ProcessBuilder(mp4ToTs).redirectErrorStream(true).start();
			} catch(Exception ie) {
				throw new RuntimeException("Couldn't start FFMPEG process.");
			}
			try {
				BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
				String readLine;

				// Start ffmpeg
				System.out.println("*******Starting FFMPEG CONCAT " + i);

				// Draining the output and then waiting makes each conversion finish before the
				// next starts, and before the join reads the .ts files.
				readLine = ffmpegOutput.readLine();
				while(readLine != null) { readLine = ffmpegOutput.readLine(); }
				ffmpegOutput.close();
				ffmpegProcess.waitFor();
				System.out.println("****ending FFMPEG CONCAT****" + " " + i);
			}
			catch(Exception e) {
				throw new RuntimeException("Error ending FFMPEG.");
			}
		}

		//Then concatenate all .ts audio files into a .MP4 audio file
		String tsToMp4[] = new String[8];
		tsToMp4[0] = ffmpegLocation;
		tsToMp4[1] = "-i";

		String concat = "";
		// The loop steps by 2 and uses i/2 as the file number, putting '|' after every file but
		// the last. For scenes = 3, i takes 0, 2 and 4, giving
		// tsTempAudio0.ts|tsTempAudio1.ts|tsTempAudio2.ts with directory prefixes.
		for(int i = 0; i < scenes*2; i+=2) {
			if(i == scenes*2 - 2) {
				concat += mediaDirectory + "/tsTempAudio" + Integer.toString(i/2) + ".ts";
			}
			else {
				concat += mediaDirectory + "/tsTempAudio" + Integer.toString(i/2) + ".ts" + "|";
			}
		}
		tsToMp4[2] = "concat:" + concat;
		tsToMp4[3] = "-c";
		tsToMp4[4] = "copy";
		tsToMp4[5] = "-bsf:a";
		tsToMp4[6] = "aac_adtstoasc";
		tsToMp4[7] = mediaDirectory + "/tempAudio.mp4";

		//Create ffmpeg converter process
		ffmpegProcess = null;
		try {
			ffmpegProcess = new ProcessBuilder(tsToMp4).redirectErrorStream(true).start();
		} catch(Exception ie) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		try {
			BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String readLine;

			// Start ffmpeg
			System.out.println("*******Starting FFMPEG CONCAT");

			readLine = ffmpegOutput.readLine();
			while(readLine != null) { readLine = ffmpegOutput.readLine(); }
			ffmpegOutput.close();
			ffmpegProcess.waitFor();
			System.out.println("****ending FFMPEG CONCAT****");
		}
		catch(Exception e) {
			throw new RuntimeException("Error ending FFMPEG.");
		}
	}

	/**
	 * Muxes the video with a generated silent source. The video stream is copied, and the audio is
	 * encoded as AAC with strict experimental. -shortest ends the output at the video's length,
	 * since the generated source has no end.
	 */
	public static void addSilentAudio() {

		//Convert the .mp4 video file into another .mp4 video file with added silent audio
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String currentDateandTime = dateFormatter.format(new Date());
		String ffmpegCommand2[] = new String[19];
		ffmpegCommand2[0] = ffmpegLocation;
		ffmpegCommand2[1] = "-i";
		ffmpegCommand2[2] = lastVideoFilename;
		ffmpegCommand2[3] = "-f";
		ffmpegCommand2[4] = "lavfi";
		ffmpegCommand2[5] = "-i";
		ffmpegCommand2[6] = "aevalsrc=0";
		ffmpegCommand2[7] = "-map";
		ffmpegCommand2[8] = "0:0";
		ffmpegCommand2[9] = "-map";
		ffmpegCommand2[10] = "1:0";
		ffmpegCommand2[11] = "-c:v";
		ffmpegCommand2[12] = "copy";
		ffmpegCommand2[13] = "-c:a";
		ffmpegCommand2[14] = "aac";
		ffmpegCommand2[15] = "-shortest";
		ffmpegCommand2[16] = "-strict";
		ffmpegCommand2[17] = "experimental";
		ffmpegCommand2[18] = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";

		//Create ffmpeg converter process
		ffmpegProcess = null;
		try {
			ffmpegProcess = new ProcessBuilder(ffmpegCommand2).redirectErrorStream(true).start();
		} catch(Exception ie) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		try {
			BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String readLine;

			// Start ffmpeg
			System.out.println("*******Starting FFMPEG CONVERT");

			readLine = ffmpegOutput.readLine();
			while(readLine != null)
			{
				//keep reading output of ffmpeg pipe so it doesn't get stuck
				readLine = ffmpegOutput.readLine();
			}
			ffmpegOutput.close();
			ffmpegProcess.waitFor();
			System.out.println("****ending FFMPEG CONVERT****");
		}
		catch(Exception e) {
			throw new RuntimeException("Error ending FFMPEG.");
		}

		// Runs only after ffmpeg has exited. The raw recording and any tempAudio.mp4 are removed,
		// and lastVideoFilename is pointed at the muxed result.
		new File(lastVideoFilename).delete();
		new File(mediaDirectory + "/tempAudio.mp4").delete();

		//update the last video recorded string on Commons
		lastVideoFilename = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";
	}

	public static void addRecordedAudio() {

		// Several scenes are joined by concatAudio. A single scene's tempAudio0.mp4 is just
		// renamed, since both paths must end as tempAudio.mp4 for the mux below.
		if(scenes > 1) {
			concatAudio();
		}
		else {
			File toRename = new File(mediaDirectory + "/tempAudio" + 0 + ".mp4");
			File newAudio = new File(mediaDirectory + "/tempAudio.mp4");
			toRename.renameTo(newAudio);
		}

		//Convert the .mp4 video file into another .mp4 video file with the recorded audio
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String currentDateandTime = dateFormatter.format(new Date());
		// Both inputs are stream-copied: the video from the raw recording and the first stream of
		// the joined audio.
		String ffmpegCommand2[] = new String[12];
		ffmpegCommand2[0] = ffmpegLocation;
		ffmpegCommand2[1] = "-i";
		ffmpegCommand2[2] = lastVideoFilename;
		ffmpegCommand2[3] = "-i";
		ffmpegCommand2[4] = mediaDirectory + "/tempAudio.mp4";
		ffmpegCommand2[5] = "-map";
		ffmpegCommand2[6] = "0:0";
		ffmpegCommand2[7] = "-map";
		ffmpegCommand2[8] = "1:0";
		ffmpegCommand2[9] = "-c";
		ffmpegCommand2[10] = "copy";
		ffmpegCommand2[11] = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";

		//Create ffmpeg converter process
		ffmpegProcess = null;
		try {
			ffmpegProcess = new ProcessBuilder(ffmpegCommand2).redirectErrorStream(true).start();
		} catch(Exception ie) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		try {
			BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String readLine;

			// Start ffmpeg
			System.out.println("*******Starting FFMPEG CONVERT");

			readLine = ffmpegOutput.readLine();
			while(readLine != null)
			{
				//keep reading output of ffmpeg pipe so it doesn't get stuck
				readLine = ffmpegOutput.readLine();
			}
			ffmpegOutput.close();
			ffmpegProcess.waitFor();
			System.out.println("****ending FFMPEG CONVERT****");
		}
		catch(Exception e) {
			throw new RuntimeException("Error ending FFMPEG.");
		}

		new File(lastVideoFilename).delete();
		new File(mediaDirectory + "/tempAudio.mp4").delete();
		// Every per-scene temporary file is removed, the .mp4 and the .ts alike; deleting a file
		// that was never created has no effect.
		for(int i = 0; i < scenes; i++) {
			new File(mediaDirectory + "/tempAudio" + Integer.toString(i) + ".mp4").delete();
			new File(mediaDirectory + "/tsTempAudio" + Integer.toString(i) + ".ts").delete();
		}

		//update the last video recorded string on Commons
		lastVideoFilename = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";
	}

	/**
	 * Uses the selected track as the second input and copies both streams without re-encoding.
	 * -shortest trims the output to whichever is shorter, the video or the track.
	 */
	public static void addCustomAudio() {

		//Convert the .mp4 video file into another .mp4 video file with the custom audio track
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String currentDateandTime = dateFormatter.format(new Date());
		String ffmpegCommand2[] = new String[15];
		ffmpegCommand2[0] = ffmpegLocation;
		ffmpegCommand2[1] = "-i";
		ffmpegCommand2[2] = lastVideoFilename;
		ffmpegCommand2[3] = "-i";
		ffmpegCommand2[4] = Commons.customTrackFilename;
		ffmpegCommand2[5] = "-map";
		ffmpegCommand2[6] = "0:0";
		ffmpegCommand2[7] = "-map";
		ffmpegCommand2[8] = "1:0";
		ffmpegCommand2[9] = "-acodec";
		ffmpegCommand2[10] = "copy";
		ffmpegCommand2[11] = "-vcodec";
		ffmpegCommand2[12] = "copy";
		ffmpegCommand2[13] = "-shortest";
		ffmpegCommand2[14] = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";

		//Create ffmpeg converter process
		ffmpegProcess = null;
		try {
			ffmpegProcess = new ProcessBuilder(ffmpegCommand2).redirectErrorStream(true).start();
		} catch(Exception ie) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		try {
			BufferedReader ffmpegOutput = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String readLine;

			// Start ffmpeg
			System.out.println("*******Starting FFMPEG CONVERT");

			readLine = ffmpegOutput.readLine();
			while(readLine != null)
			{
				//keep reading output of ffmpeg pipe so it doesn't get stuck
				readLine = ffmpegOutput.readLine();
			}
			ffmpegOutput.close();
			ffmpegProcess.waitFor();
			System.out.println("****ending FFMPEG CONVERT****");
		}
		catch(Exception e) {
			throw new RuntimeException("Error ending FFMPEG.");
		}

		new File(lastVideoFilename).delete();
		new File(mediaDirectory + "/tempAudio.mp4").delete();

		//update the last video recorded string on Commons
		lastVideoFilename = mediaDirectory + "/vintage_" + currentDateandTime + "_video.mp4";
	}

	/**
	 * Must run before any ffmpeg command. It copies the assets ffmpeg and projector.mp3 to the
	 * given paths and sets mode 744 on the binary so its owner can execute it. fontPath is only
	 * stored here.
	 */
	public static void prepareFFMPEG(String ffmpegPath, String fontPath, String projectorSoundPath) {

		ffmpegLocation = ffmpegPath;
		fontLocation = fontPath;

		//copy FFMPEG and the projector sound effect from assets into the filesystem
		InputStream is = null, projSFX = null;
		try {
			is = mainActivity.getAssets().open("ffmpeg");
			projSFX = mainActivity.getAssets().open("projector.mp3");
		} catch (Exception e) {
			throw new RuntimeException("Couldn't find FFMPEG or font.");
		}

		File outputFile = new File(ffmpegLocation);
		File projOutputFile = new File(projectorSoundPath);
		FileOutputStream output = null;
		FileOutputStream projOutput = null;

		try {
			output = new FileOutputStream(outputFile);
			projOutput = new FileOutputStream(projOutputFile);
		} catch (Exception e) {
			throw new RuntimeException("Couldn't find FFMPEG or font.");
		}

		// The same 1 KB buffer serves both copies in turn; each write uses bytesRead so a short
		// final read writes only the bytes received.
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		try {
			while((bytesRead = is.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}

			while((bytesRead = projSFX.read(buffer)) != -1) {
				projOutput.write(buffer, 0, bytesRead);
			}

			output.flush();
			output.close();

			projOutput.flush();
			projOutput.close();
			projSFX.close();

			is.close();

		} catch (Exception e) {
			throw new RuntimeException("Couldn't find FFMPEG or font.");
		}

		//Make FFMPEG executable
		try {
			// 744 grants read, write and execute to the owner only; if starting chmod throws, the
			// same command is tried once more with sudo, and any failure there is ignored.
			Runtime.getRuntime().exec("/system/bin/chmod 744 " + ffmpegLocation);
		}
		catch(Exception e) {
			try {
				Runtime.getRuntime().exec("sudo /system/bin/chmod 744 " + ffmpegLocation);
			}
			catch(Exception eee) { }
		}
	}

	public static int dpToPixels(int dp) {

		// Converts density-independent pixels using the display metrics and truncates, for example
		// 16 dp at density 2.0 gives 32 px.
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mainActivity.getResources().getDisplayMetrics() ));
	}

	//Sony z1 methods
	public static boolean getLatestImage(boolean prev) {

		// Finds pictures whose path contains mediaDirectory, newest first, and stores the first
		// row in the z1LastPicture fields. With prev it also stores the second row; when there is
		// only one row, it copies the first row's ID and location and sets the date to -1. It
		// returns false only when prev is set and that date is -1. With no rows nothing is
		// written, so the result depends on the previous call's values.
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID, 
				MediaStore.MediaColumns.DATA, 
				MediaStore.Images.Media.DATE_TAKEN
		};

		final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
		String selection = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
		// The LIKE pattern wraps the directory in % so any stored path containing it as a
		// substring matches.
		String[] selectionArgs = new String[] { "%" + Commons.mediaDirectory + "%" };
		Cursor cursor = null;

		try {
			cursor = mainActivity.getContentResolver().query(baseUri, projection, selection, selectionArgs, orderBy);
			if (cursor != null && cursor.moveToFirst()) {

				z1LastPictureID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				z1LastPictureLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				z1LastPictureDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

				if(prev) {

					//load previous picture
					if(cursor.moveToNext()) {
						z1SecondLastPictureID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
						z1SecondLastPictureLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						z1SecondLastPictureDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					}
					else {
						cursor.moveToFirst();
						z1SecondLastPictureID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
						z1SecondLastPictureLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						z1SecondLastPictureDate = -1;
					}
				}
			}
		}
		finally {
			// The cursor is closed in finally, so it is released even when reading a column
			// throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		if(prev && z1SecondLastPictureDate == -1) {
			return false;
		}
		else {
			return true;
		}
	}

	public static boolean getLatestVideo(boolean prev) {

		// Same steps as getLatestImage, applied to videos and the z1 video fields, with -1
		// likewise marking a missing second video.
		Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] {
				MediaStore.Video.VideoColumns._ID, 
				MediaStore.MediaColumns.DATA, 
				MediaStore.Video.Media.DATE_TAKEN
		};

		final String orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
		String selection = MediaStore.Video.VideoColumns.DATA + " LIKE ?";
		String[] selectionArgs = new String[] { "%" + Commons.mediaDirectory + "%" };
		Cursor cursor = null;

		try {
			cursor = mainActivity.getContentResolver().query(baseUri, projection, selection, selectionArgs, orderBy);
			if (cursor != null && cursor.moveToFirst()) {

				z1LastVideoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				z1LastVideoLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				z1LastVideoDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));

				if(prev) {

					//load previous video
					if(cursor.moveToNext()) {
						z1SecondLastVideoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
						z1SecondLastVideoLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						z1SecondLastVideoDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
					}
					else {
						cursor.moveToFirst();
						z1SecondLastVideoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
						z1SecondLastVideoLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						z1SecondLastVideoDate = -1;
					}
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if(prev && z1SecondLastVideoDate == -1) {
			return false;
		}
		else {
			return true;
		}
	}

	public static void setThumbnail(boolean prev) {

		// Zeroing the dates first means an empty query leaves 0, which the checks below read as
		// having no item of that kind.
		z1LastPictureDate = 0;
		z1LastVideoDate = 0;

		getLatestImage(prev);
		getLatestVideo(prev);

		if(z1LastPictureDate == 0 && z1LastVideoDate == 0) {
			Views.z1Thumbnail.setVisibility(View.INVISIBLE);
			Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
		}
		else {
			Views.z1Thumbnail.setVisibility(View.VISIBLE);

			Bitmap thumbnail = null;
			if(prev) {

				// In prev mode the second-newest item overall is shown. With pictures dated 100
				// and 80 and a video dated 90, the picture wins the first test and 80 loses to 90,
				// so the video is shown. Ties favour pictures.
				if(z1LastPictureDate >= z1LastVideoDate) {

					// When there is only one picture its second date is -1, so it loses to any
					// video; if there is no video either, the date is 0 and the thumbnail is
					// hidden.
					if(z1SecondLastPictureDate >= z1LastVideoDate) {
						thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1SecondLastPictureID, MediaStore.Images.Thumbnails.MINI_KIND, null);
						Commons.z1ThumbnailLocation = Commons.z1SecondLastPictureLocation;
						//create URI for sharing the media easily as well
						Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1SecondLastPictureID)).build();

						Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
					}
					else {
						if(z1LastVideoDate != 0) {
							thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1LastVideoID, MediaStore.Video.Thumbnails.MINI_KIND, null);
							Commons.z1ThumbnailLocation = Commons.z1LastVideoLocation;
							//create URI for sharing the media easily as well
							Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1LastVideoID)).build();

							// The play control is shown only when the selected item is a video.
							Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.VISIBLE);
						}
						else {
							Views.z1Thumbnail.setVisibility(View.INVISIBLE);
							Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
						}
					}
				}
				else {

					if(z1SecondLastVideoDate >= z1LastPictureDate) {
						thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1SecondLastVideoID, MediaStore.Video.Thumbnails.MINI_KIND, null);
						Commons.z1ThumbnailLocation = Commons.z1SecondLastVideoLocation;
						//create URI for sharing the media easily as well
						Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1SecondLastVideoID)).build();

						Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.VISIBLE);
					}
					else {

						if(z1LastPictureDate != 0) {
							thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1LastPictureID, MediaStore.Images.Thumbnails.MINI_KIND, null);
							Commons.z1ThumbnailLocation = Commons.z1LastPictureLocation;
							//create URI for sharing the media easily as well
							Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1LastPictureID)).build();

							Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
						}
						else {
							Views.z1Thumbnail.setVisibility(View.INVISIBLE);
							Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
						}
					}
				}
			}
			else {

				// Outside prev mode the newest item is shown, and a picture wins ties.
				if(z1LastPictureDate >= z1LastVideoDate) {

					thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1LastPictureID, MediaStore.Images.Thumbnails.MINI_KIND, null);
					Commons.z1ThumbnailLocation = Commons.z1LastPictureLocation;
					//create URI for sharing the media easily as well
					Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1LastPictureID)).build();

					Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
				}
				else {
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mainActivity.getContentResolver(), z1LastVideoID, MediaStore.Video.Thumbnails.MINI_KIND, null);
					Commons.z1ThumbnailLocation = Commons.z1LastVideoLocation;
					//create URI for sharing the media easily as well
					Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					z1ThumbnailURI = baseUri.buildUpon().appendPath(String.valueOf(z1LastVideoID)).build();

					Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.VISIBLE);
				}
			}

			// When no thumbnail bitmap comes back, the view keeps its previous image. Outside prev
			// mode the calling thread sleeps 500 ms before returning.
			if(thumbnail != null) {
				Views.z1Thumbnail.setImageBitmap(thumbnail);
			}
			else {
				//wait in case the video is still being prepared
				if(!prev) {
					try { Thread.sleep(500); } catch(Exception ee) { }
				}
				else {
					//can't find last image? we will go with whatever thumbnail is set.
					System.out.println("z1 cannot find thumbnail");
				}
			}
		}
	}

	/**
	 * Expects the query to return a cursor with at least one row that has a DATA column.
	 * getColumnIndexOrThrow throws if the column is absent, and the path is read from the first
	 * row.
	 */
	public static String getRealPathFromURI(Uri contentUri) {

		Cursor cursor = mainActivity.getContentResolver().query(contentUri, null, null, null, null);
		int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	public static String getDeviceName() {

		// If the model already starts with the manufacturer string (case-sensitive), only the
		// model is capitalized; otherwise the result is the capitalized manufacturer, a space, and
		// the model, for example maker and m10 give Maker m10.
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if(model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public static String capitalize(String s) {

		// Null or empty input yields an empty string, and only the first character is uppercased,
		// so abc becomes Abc and Abc is returned unchanged.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		}
		else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
