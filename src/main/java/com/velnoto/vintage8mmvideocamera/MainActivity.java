/*
 * Hosts the camera screen. onCreate installs a crash handler, checks for the capturing-mode add-on
 * and a front camera, builds the views and starts the Initiate task. Shared state lives in static
 * fields of Commons and Views. On the z1Version path, a mode selector and an orientation listener
 * are also created. The selector listeners, the key handler, onPause and onResume switch the
 * preview, action bar and settings icon between visible and gone, and onResume rebuilds the
 * selector that onPause releases.
 */
package com.velnoto.vintage8mmvideocamera;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnoto.common.Commons;
import com.velnoto.common.ExtendedOrientationEventListener;
import com.velnoto.common.Fonts;
import com.sonymobile.camera.addon.capturingmode.CapturingModeSelector;

public class MainActivity extends FragmentActivity {

	// The Xperia path's sensor listener, disabled when the activity is destroyed.
	private ExtendedOrientationEventListener orientationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Store the crash report and offer to send it through a notification
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				// Release the camera before anything else so the process does not die holding it;
				// if Commons.camera is already null, the exception is swallowed and reporting goes
				// on.
				try {
					Commons.camera.stopPreview();
					Commons.camera.release();
					Commons.camera = null;
				} catch (Exception e) {}

				SharedPreferences.Editor editor = getSharedPreferences(
						"Vintage8mmPreferences", Context.MODE_PRIVATE).edit();
				editor.putString("crash_report", Log.getStackTraceString(error));
				// commit writes synchronously, which matters because the process is killed a few
				// lines below and an asynchronous write could be lost.
				editor.commit();

				Intent intent = new Intent(getApplicationContext(),
						ErrorActivity.class);
				NotificationManager notifManager = (NotificationManager) MainActivity.this
						.getSystemService(NOTIFICATION_SERVICE);

				// NEW_TASK is needed to start an activity from the application context, and
				// CLEAR_TASK leaves ErrorActivity as the only activity in its task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);

				Notification n = new Notification.Builder(MainActivity.this)
						.setContentTitle("Our App Crashed :(")
						.setContentText("Send crash report to developer?")
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis()).setOngoing(false)
						.setContentIntent(pIntent).setAutoCancel(true).build();

				// Because the id is fixed at 1, a later crash replaces this notification instead
				// of adding a second one.
				notifManager.notify(1, n);

				MainActivity.this.finish();
				// The process ends here, so the handler never returns to the thread that crashed.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		// Off the z1Version path this layout stays; on that path it is replaced below before the
		// mode-selector container and root are looked up.
		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep
																			  // screen
																			  // on

		try { // Check if Xperia Z1
			// The z1Version flag depends only on whether the add-on class can be loaded; if
			// loading throws, the flag is false.
			Class.forName("com.sonymobile.camera.addon.capturingmode.CapturingModeSelector");
			Commons.z1Version = true;
		} catch (Exception e) {
			Commons.z1Version = false;
		}

		// galaxyNoteEdition is set from the API level alone: it is true on KITKAT (API 19) or
		// newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Check if galaxy note edition
			Commons.galaxyNoteEdition = true;
		} else {
			Commons.galaxyNoteEdition = false;
		}

		if (Commons.z1Version) {
			Commons.z1InModeSelect = false;
			
			setContentView(R.layout.xperia_activity_main);
			
			// The container must come from the second layout, so this lookup has to follow that
			// setContentView.
			Commons.z1ModeSelectorContainer = (ViewGroup) findViewById(R.id.modeselector_container);
			Commons.z1CameraModeSelector = new CapturingModeSelector(this, Commons.z1ModeSelectorContainer);
			Commons.z1PictureMode = true;
			
			// The orientation listener is created only on this path, which is why onDestroy checks
			// it for null.
			orientationListener = new ExtendedOrientationEventListener(this);
			orientationListener.enable();
			
			// Picking a mode closes the selector, brings back the preview, action bar and settings
			// icon, and dims the system bars to low profile.
			Commons.z1CameraModeSelector.setOnModeSelectListener(new CapturingModeSelector.OnModeSelectListener() {

				@Override
				public void onModeSelect(String arg0) {
					if (Commons.z1CameraModeSelector != null) {
						Commons.z1CameraModeSelector.close();
					}
					
					Commons.glesSurfaceView.setVisibility(View.VISIBLE);
					Views.actionsLayout.setVisibility(View.VISIBLE);
					Views.settingsIcon.setVisibility(View.VISIBLE);
					Commons.z1InModeSelect = false;
					
					if (Commons.z1Version) {
						Commons.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}

			});
			// Finishing a mode hides the camera views, restores normal system bars and ends the
			// activity.
			Commons.z1CameraModeSelector.setOnModeFinishListener(new CapturingModeSelector.OnModeFinishListener() {

				@Override
				public void onModeFinish() {
					Commons.glesSurfaceView.setVisibility(View.GONE);
					Views.actionsLayout.setVisibility(View.GONE);
					Views.settingsIcon.setVisibility(View.GONE);
					Commons.z1InModeSelect = false;
					
					if (Commons.z1CameraModeSelector != null) {
						Commons.z1CameraModeSelector.close();
					}
					
					if (Commons.z1Version) {
						Commons.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}

					finish();
				}

			});
		}

		// Initiate the static activity reference
		Commons.mainActivity = this;

		// Mark as not initiated
		Commons.isInitiated = false;

		// Check if has front camera
		Commons.hasFrontCamera = false;
		// One CameraInfo is reused for every index. Once any camera faces front the flag stays
		// true, and with zero cameras it stays false.
		Camera.CameraInfo info = new Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Commons.hasFrontCamera = true;
			}
		}
		
		// This reads Commons.mainActivity, so the assignment above must come first; the id
		// resolves in whichever layout was set last.
		Commons.rootLayout = (RelativeLayout) Commons.mainActivity.findViewById(R.id.root);
		
		// Get fonts
		Fonts.headerFont = Fonts.get(Commons.mainActivity, "headerfont");
		
		// Initiate views
		Views.setupActionsView();
		// The action bar starts hidden and the loading indicator shown while Initiate runs.
		Views.actionsLayout.setVisibility(View.GONE);
		Views.setupSettingsViews();
		Views.showLoading(true);
		
		// Requests a 32-bit RGBA window format; if setting it throws, the exception is ignored and
		// the default format stays.
		try {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.format = PixelFormat.RGBA_8888;
			getWindow().setAttributes(params);
		} catch (Exception e) {}

		// Execute the Initiate task
		Initiate initiate = new Initiate();
		// This runs last, after isInitiated is reset and the views exist; onResume skips its
		// camera work while isInitiated is false.
		initiate.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Keys are checked in this order. With settings closed, any key while the mode selector is
		// open closes it, and otherwise Back asks to exit. With settings open, Back closes them. A
		// key not consumed here falls through to the camera-key handling below.
		if (Views.isSettingsOpen == false) {
			if (Commons.z1InModeSelect) {
				// If closing the selector throws, the key is not consumed and falls through to the
				// camera-key check.
				try {
					Commons.z1CameraModeSelector.close();
					
					Commons.glesSurfaceView.setVisibility(View.VISIBLE);
					Views.settingsIcon.setVisibility(View.VISIBLE);
					Views.actionsLayout.setVisibility(View.VISIBLE);
					Commons.z1InModeSelect = false;
					
					if (Commons.z1Version) {
						Commons.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
					
					return true;
				} catch (Exception e) {}
			}
			
			else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The dialog is built on Commons.mainActivity; choosing No only dismisses it.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Commons.mainActivity);
					builder.setTitle("Exit");
					builder.setMessage("Are you sure you want to exit?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											MainActivity.this.finish();
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											return;
										}
									}).show();

					// Back is consumed here whichever button is chosen later.
					return true;
				}
			}
		}
		else {
			// Close the settings screen
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Views.actionsLayout.setVisibility(View.VISIBLE);
				Views.settingsRoot.setVisibility(View.GONE);
				Views.settingsPressedIcon.setVisibility(View.GONE);
				Views.settingsIcon.setVisibility(View.VISIBLE);
				Commons.toggleMediaPreview(false);
				Commons.glesSurfaceView.setVisibility(View.VISIBLE);
				
				if (Commons.z1Version) {
					Commons.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
				
				Views.isSettingsOpen = false;
				
				return true;
			}
		}

		// Handle Z1 special case (camera key)
		if (Commons.z1Version) {
			// The camera key is handled only while z1PictureMode is set, and every branch below
			// consumes it: pause when recording, start when not paused, resume when paused.
			if (keyCode == KeyEvent.KEYCODE_CAMERA && Commons.z1PictureMode) {
				if (Commons.isRecording) {
					// Pausing swaps the record indicator for the red pause icon.
					Commons.pauseRecording();
					Views.z1RecordDrawable.setImageDrawable(Commons.mainActivity.getResources().getDrawable(R.drawable.red_pause));

					return true;
				}
				else if (Commons.isPaused == false) { // Start recording
					
					// In capture mode the key only raises isPicturing and does not start a
					// recording.
					if (Commons.z1CameraCaptureMode) {
						Commons.isPicturing = true;
					}
					
					else {
						// Starting a recording hides the picture, thumbnail, playback, settings
						// and mode-switch controls, shows stop and a timer reset to 00:00:00, and
						// turns the shutter icon into pause.
						Commons.startRecording();
	
						Views.pictureIcon.setVisibility(View.GONE);
						Views.z1Thumbnail.setVisibility(View.GONE);
						Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
						Views.z1StopRecording.setVisibility(View.VISIBLE);
						Views.z1TimeMeasure.setText("00:00:00");
						Views.settingsIcon.setVisibility(View.GONE);
						Views.z1TimeMeasure.setVisibility(RelativeLayout.VISIBLE);
						Views.z1RecordDrawable.setVisibility(View.VISIBLE);
						Views.z1CaptureModeSwitch.setVisibility(View.GONE);
	
						Views.z1PictureIcon.setImageDrawable(Commons.mainActivity.getResources().getDrawable(R.drawable.z1_pause));
					}
				}
				else if (Commons.isPaused) { // Resume
					// Each resume counts one more scene.
					Commons.scenes++;
					
					// Audio restarts only when sound is on and no custom track is chosen, that is,
					// when customTrackFilename is empty.
					if (Commons.recordAudio // Handle audio restart
							&& Commons.customTrackFilename.length() < 1) {
						Commons.setupAudioRecorder();
						Commons.audioRecorder.start();
					}

					Commons.isRecording = true;
					Commons.isPaused = false;

					Views.z1RecordDrawable.setImageDrawable(Commons.mainActivity.getResources().getDrawable(R.drawable.red_record_circle));

					Views.pictureIcon.setVisibility(View.GONE);
					Views.z1Thumbnail.setVisibility(View.GONE);
					Views.actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
					Views.z1StopRecording.setVisibility(View.VISIBLE);
					Views.z1CaptureModeSwitch.setVisibility(View.GONE);

					Views.z1PictureIcon.setImageDrawable(Commons.mainActivity.getResources().getDrawable(R.drawable.z1_pause));
				}
				
				return true;
			}
		}


		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK is handled; any other result, including a cancelled
		// pick, is ignored.
		if (resultCode == RESULT_OK && requestCode == 0) {
			Uri uri = data.getData();

			System.out.println("raw received: " + uri.toString());
			System.out.println("scheme: " + uri.getScheme());

			// Received media is from content lookup method (content://
			// media/external....)
			if (uri.getScheme().contains("content")) {
				// content URIs are turned into a file path through getRealPathFromURI before the
				// extension check.
				Commons.customTrackFilename = Commons.getRealPathFromURI(uri);

				// The extension ends the path, in any case: "song.MP3" is accepted and "a.mp3.bak"
				// is rejected.
				if (Commons.customTrackFilename.toLowerCase().endsWith(".mp3")
						|| Commons.customTrackFilename.toLowerCase().endsWith(".m4a")
						|| Commons.customTrackFilename.toLowerCase().endsWith(".wav")) {
					// Keeps the text from the last slash on, slash included, then cuts it to 20
					// characters. For example, /storage/music/SomeVeryLongSongName.mp3 gives
					// /SomeVeryLongSongName.mp3 (25 characters), which becomes
					// /SomeVeryLongSongNam.
					String displayed = Commons.customTrackFilename
							.substring(Commons.customTrackFilename
									.lastIndexOf("/"));

					if (displayed.length() > 20) {
						displayed = displayed.substring(0, 20);
					}

					Views.soundCheckbox.setText("Sound: " + displayed);
					// setSettings runs only for an accepted track.
					Commons.setSettings();

					System.out.println("Data received from success: "
							+ Commons.customTrackFilename);
				} else {
					Toast toast = Toast.makeText(Commons.mainActivity,
							"Format not supported yet.", Toast.LENGTH_SHORT);
					toast.show();

					// A rejected file turns sound off and resets the checkbox label and tick.
					Commons.recordAudio = false;
					Views.soundCheckbox.setText("Sound Options");
					Views.soundCheckbox.setChecked(false);
				}
			}
			// Received media is a plain file path
			else if (uri.getScheme().contains("file")) {
				// file URIs give the path directly.
				Commons.customTrackFilename = uri.getPath();

				// Format is only checked by file extension
				if (Commons.customTrackFilename.toLowerCase().endsWith(".mp3")
						|| Commons.customTrackFilename.toLowerCase().endsWith(".m4a")
						|| Commons.customTrackFilename.toLowerCase().endsWith(".wav")) {

					System.out.println("We support this filetype correctly");

					// On this branch, an exception while building the label or saving settings is
					// handled the same way as an unsupported format.
					try {
						String displayed = Commons.customTrackFilename
								.substring(Commons.customTrackFilename
										.lastIndexOf("/"));

						if (displayed.length() > 20) {
							displayed = displayed.substring(0, 20);
						}

						Views.soundCheckbox.setText("Sound: " + displayed);

						System.out.println("Data received from fail: "
								+ Commons.customTrackFilename);

						Commons.setSettings();
					} catch (Exception e) {
						Toast toast = Toast.makeText(Commons.mainActivity,
								"Format not supported yet.", Toast.LENGTH_SHORT);
						toast.show();

						Commons.recordAudio = false;
						Views.soundCheckbox.setText("Sound Options");
						Views.soundCheckbox.setChecked(false);
					}
				}

				// Not supported
				else {
					Toast toast = Toast.makeText(Commons.mainActivity,
							"Format not supported yet.", Toast.LENGTH_SHORT);
					toast.show();

					Commons.recordAudio = false;
					Views.soundCheckbox.setText("Sound Options");
					Views.soundCheckbox.setChecked(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// While isInitiated is false, as onCreate leaves it, this whole block is skipped.
		if (Commons.isInitiated) {
			// Applies the saved resolution index again after the camera was shut down in onPause.
			Commons.changeResolution(Commons.currentResolutionIndex, false);
			
			if (Commons.z1Version) {
				Commons.setThumbnail(false);
				
				// onPause releases the selector and sets it to null, so each resume builds a new
				// one and attaches fresh listeners. Unlike the onCreate version, this finish
				// listener shows the camera views before finishing.
				Commons.z1CameraModeSelector = new CapturingModeSelector(this, Commons.z1ModeSelectorContainer);
				Commons.z1CameraModeSelector.setOnModeSelectListener(new CapturingModeSelector.OnModeSelectListener() {

					@Override
					public void onModeSelect(String arg0) {
						if (Commons.z1CameraModeSelector != null) {
							Commons.z1CameraModeSelector.close();
						}
						
						Commons.glesSurfaceView.setVisibility(View.VISIBLE);
						Views.actionsLayout.setVisibility(View.VISIBLE);
						Views.settingsIcon.setVisibility(View.VISIBLE);
						Commons.z1InModeSelect = false;
					}

				});
				Commons.z1CameraModeSelector.setOnModeFinishListener(new CapturingModeSelector.OnModeFinishListener() {

					@Override
					public void onModeFinish() {
						if (Commons.z1CameraModeSelector != null) {
							Commons.z1CameraModeSelector.close();
						}
						
						Commons.glesSurfaceView.setVisibility(View.VISIBLE);
						Views.actionsLayout.setVisibility(View.VISIBLE);
						Views.settingsIcon.setVisibility(View.VISIBLE);
						Commons.z1InModeSelect = false;

						finish();
					}

				});
				
				if (Commons.z1Version) {
					Commons.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// With settings open, the pause only closes the settings screen. Otherwise it cancels the
		// record spinner and, off the z1Version path, puts the record controls back to idle.
		if (Views.isSettingsOpen) {
			Views.actionsLayout.setVisibility(View.VISIBLE);
			Views.settingsRoot.setVisibility(View.GONE);
			Views.settingsPressedIcon.setVisibility(View.GONE);
			Commons.glesSurfaceView.setVisibility(View.VISIBLE);
			
			Views.isSettingsOpen = false;
		}

		else {

			// The animation is cancelled and detached so the spinner is not left running across
			// the pause.
			if (Views.rotateAnimation != null) {
				Views.rotateAnimation.cancel();
				Views.recordProgressIcon.setAnimation(null);
				Views.rotateAnimation = null;
			}
			
			if (!Commons.z1Version) {
				Views.pauseIcon.setVisibility(View.GONE);
				Views.stopIcon.setVisibility(View.GONE);
				Views.recordIcon.setVisibility(View.VISIBLE);
				Views.recordProgressIcon.setVisibility(View.GONE);
				Views.settingsIcon.setVisibility(View.VISIBLE);
				Views.pictureIcon.setVisibility(RelativeLayout.VISIBLE);
			}
		}
		
		// Any exception from these view resets is swallowed so that shutdownCamera below still
		// runs.
		try {
			if (Commons.z1Version) {
				if (Commons.z1CameraModeSelector != null) {
					// The selector is released and set to null here, and onResume builds a new
					// one.
					Commons.z1CameraModeSelector.release();
					Commons.z1CameraModeSelector = null;
				}
				
				Commons.glesSurfaceView.setVisibility(View.VISIBLE);
				Views.actionsLayout.setVisibility(View.VISIBLE);
				Commons.z1InModeSelect = false;
				
				Views.pictureIcon.setVisibility(RelativeLayout.VISIBLE);
				Views.z1Thumbnail.setVisibility(View.VISIBLE);
				Views.z1StopRecording.setVisibility(View.GONE);
				Views.z1TimeMeasure.setVisibility(View.GONE);
				Views.z1CaptureModeSwitch.setVisibility(View.VISIBLE);
				Views.settingsIcon.setVisibility(View.VISIBLE);
				
				Commons.setThumbnail(false);
			}
	
			else {
				Views.recordDrawable.setVisibility(View.GONE);
				Views.timeMeasure.setVisibility(View.GONE);
			}
		} catch (Exception e) {}

		// The camera is shut down before super.onPause on every path.
		Commons.shutdownCamera();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The listener exists only on the z1Version path.
		if (orientationListener != null) {
			orientationListener.disable();
		}
		try {
			// Any exception here, for example when Commons.camera is null, is ignored.
			Commons.camera.release();
		} catch (Exception e) {
			// Do nothing
		}

		super.onDestroy();
	}
}
