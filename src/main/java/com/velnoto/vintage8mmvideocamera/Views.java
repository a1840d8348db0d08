/*
 * Builds the camera screen's controls and wires their handlers. setupActionsView covers the
 * capture controls (record, pause, stop, picture and settings icons). setupSettingsViews covers
 * the settings panel (tabs, era presets, colour sliders, effect toggles, sound, save location,
 * orientation and resolution). Every view is kept in a public static field, so both setup methods
 * must have run on inflated layouts before any handler fires. Handlers share flags such as
 * isRecording, isPaused and isSettingsOpen, turn slider and toggle state into effect values and
 * then call setSettings. When z1Version is set, a separate capture layout with its own mode
 * switch, thumbnail and stop button is driven instead.
 */
package com.velnoto.vintage8mmvideocamera;

import static com.velnoto.common.Commons.*;
import static com.velnoto.common.Fonts.*;
import static com.velnoto.vintage8mmvideocamera.Effects.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnoto.common.DirectoryChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static-only holder: nothing is instantiated. State lives in the static fields below and in the
 * statically imported members, and the two setup methods populate it once the layouts exist.
 */
public class Views {
	
	/**
	 * Container of the capture controls. It is hidden whenever settingsRoot is shown and restored
	 * when the panel closes.
	 */
	public static RelativeLayout actionsLayout;
	/**
	 * Root of the settings panel. It is looked up in setupSettingsViews but toggled by the
	 * handlers set up in setupActionsView, so both setups must have run before the settings icon
	 * is tapped.
	 */
	public static RelativeLayout settingsRoot;
	
	public static ImageView settingsIcon;
	public static ImageView settingsPressedIcon;
	public static ImageView recordIcon;
	public static ImageView recordProgressIcon;
	public static ImageView pictureIcon;
	public static ImageView pauseIcon;
	public static ImageView stopIcon;
	public static ImageView recordDrawable;
	public static ImageView loadingIcon;
	public static RelativeLayout loadingLayout;
	
	/**
	 * True while the settings panel is showing. The front-camera and resolution handlers act only
	 * when it is true, and they clear it as they close the panel.
	 */
	public static boolean isSettingsOpen;
	
	public static TextView setPresets;
	public static TextView setManual;
	public static TextView setMedia;
	public static TextView setSettings;
	
	/**
	 * One spinner animation shared by the record progress icon and the loading icon; null means
	 * none exists. Handlers create a new one only when this is null, and cancel it and reset it to
	 * null when stopping.
	 */
	public static RotateAnimation rotateAnimation = null;
	
	public static TextView timeMeasure;
	public static TextView blueSetting;
	public static TextView greenSetting;
	public static TextView redSetting;
	public static TextView colorSetting;
	public static TextView vignetteSetting;
	public static TextView wornSetting;
	public static TextView leakySetting;
	public static TextView grainSetting;
	public static TextView screenSetting;
	public static TextView fullscreenSetting;
	
	public static TextView nineteenTwenty;
	public static TextView nineteenThirty;
	public static TextView nineteenFifty;
	public static TextView nineteenSixty;
	public static TextView nineteenSeventy;
	
	public static TextView performanceOptionsLabel;
	public static RelativeLayout settingsLayout;
	public static RelativeLayout manualLayout;
	public static RelativeLayout presetLayout;
	public static RelativeLayout mediaLayout;
	/**
	 * Which manual slider group (BLUE, GREEN, RED or COLOR) is current. setColorGrade writes it
	 * together with the matching visibility changes.
	 */
	public static ColorGrade colorGrade;
	public static RelativeLayout blueSettingsLayout;
	public static RelativeLayout effectsLayout;
	public static RelativeLayout greenSettingsLayout;
	public static RelativeLayout redSettingsLayout;
	public static RelativeLayout colorSettingsLayout;
	
	/**
	 * Each slider's progress is divided by 10 into an effect value. For example, progress 14
	 * becomes 1.4.
	 */
	public static SeekBar blueLows;
	public static SeekBar blueHighs;
	public static SeekBar greenLows;
	public static SeekBar greenHighs;
	public static SeekBar redLows;
	public static SeekBar redHighs;
	public static SeekBar contrast;
	public static SeekBar saturation;
	public static SeekBar brightness;
	
	/**
	 * The four radios map to changeResolution indexes: low 0, default 1, medium 2, high 3.
	 */
	public static RadioButton defaultResolutionRadio;
	public static RadioButton lowResolutionRadio;
	public static RadioButton mediumResolutionRadio;
	public static RadioButton highResolutionRadio;
	public static CheckBox orientationCheckbox;
	public static CheckBox soundCheckbox;
	public static CheckBox frontCameraCheckbox;
	
	public static TextView saveTo;
	
	/**
	 * These views are assigned only when z1Version is true and stay null otherwise, so every use
	 * of them sits behind a z1Version check.
	 */
	public static RelativeLayout z1ActionsLayout;
	public static ImageView z1PictureIcon;
	public static ImageView z1RecordDrawable;
	public static ImageView z1CaptureModeSwitch;
	public static TextView z1TimeMeasure;
	public static ImageButton z1Thumbnail;
	public static ImageButton z1StopRecording;
	
	
	/**
	 * Resets isSettingsOpen, finds the capture views under rootLayout and attaches all
	 * capture-side listeners. rootLayout and mainActivity must already be set. In z1 mode each
	 * call adds a new settings ImageView to rootLayout, so the method is meant to run once per
	 * layout.
	 */
	public static void setupActionsView(){

		isSettingsOpen = false;
		actionsLayout = (RelativeLayout) rootLayout.findViewById(R.id.actions_root);
		
		// Outside z1 mode the settings icon, timer label and record dot come from the layout. In
		// z1 mode the settings icon is built in code and pinned to the bottom-left corner, 10dp
		// from the left and 20dp from the bottom.
		if(!z1Version){
			settingsIcon = (ImageView) actionsLayout.findViewById(R.id.settings_icon);
			timeMeasure = (TextView) actionsLayout.findViewById(R.id.time_measure);
			recordDrawable = (ImageView) actionsLayout.findViewById(R.id.record_drawable);
		}else{
			settingsIcon = new ImageView(mainActivity);
			
			settingsIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.z1_options));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins(dpToPixels(10), 0, 0, dpToPixels(20));
			settingsIcon.setLayoutParams(lp);
			rootLayout.addView(settingsIcon);
			// bringToFront moves the new icon above rootLayout's other children. requestLayout and
			// invalidate then force a re-measure and a redraw with the new child.
			settingsIcon.bringToFront();
			rootLayout.requestLayout();
			rootLayout.invalidate();
			
		}
		// Looked up in rootLayout rather than actionsLayout. The pressed icon is shown exactly
		// while actionsLayout is GONE.
		settingsPressedIcon = (ImageView) rootLayout.findViewById(R.id.settings_pressed_icon);
		recordIcon = (ImageView) actionsLayout.findViewById(R.id.record_icon);
		recordProgressIcon = (ImageView) actionsLayout.findViewById(R.id.record_progress_icon);
		pictureIcon = (ImageView) actionsLayout.findViewById(R.id.picture_icon);
		pauseIcon = (ImageView) actionsLayout.findViewById(R.id.pause_icon);
		stopIcon = (ImageView) actionsLayout.findViewById(R.id.stop_icon);
		
		// The z1 capture set: low-profile system UI, a capture container with a photo/video
		// switch, its own timer and record dot, a thumbnail and a stop button.
		if(z1Version){
			rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			z1ActionsLayout = (RelativeLayout)actionsLayout.findViewById(R.id.capture_container);
			z1PictureIcon = (ImageView)(z1ActionsLayout.findViewById(R.id.pic_icon));
			z1CaptureModeSwitch = (ImageView)(z1ActionsLayout.findViewById(R.id.switch_icon_pic));
			z1TimeMeasure = (TextView)actionsLayout.findViewById(R.id.time_measure);
			z1RecordDrawable = (ImageView) actionsLayout.findViewById(R.id.record_drawable);
			
			// z1CameraCaptureMode true means photo and false means video. Each tap flips it and
			// swaps both the switch art and the capture-button art to the new mode.
			z1CaptureModeSwitch.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					if(z1CameraCaptureMode){
						z1CaptureModeSwitch.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_photo_video_switch_video_icn));
						z1CameraCaptureMode = false;
						z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_capture_button_video_icn));
						
					}else{
						z1CaptureModeSwitch.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_photo_video_switch_photo_icn));
						z1CameraCaptureMode = true;
						z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_capture_button_photo_icn));
					}
				}
			});
			
			// Shows the pressed art for the current mode as soon as the finger lands. It returns
			// false so the view still handles the event and the click listener above runs,
			// replacing this art with the unpressed art of the new mode.
			z1CaptureModeSwitch.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(z1CameraCaptureMode){
						z1CaptureModeSwitch.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_photo_video_switch_photo_pressed_icn));
					}else{
						z1CaptureModeSwitch.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_photo_video_switch_video_pressed_icn));
					}
					return false;
				}
				
			});
			
			
			// Hidden until a recording is stopped. A tap sends ACTION_VIEW for z1ThumbnailURI with
			// a MIME type taken from z1ThumbnailLocation's extension; for example, a name ending
			// in ".mp4" yields "mp4" and then "video/mp4". An unknown extension gives a null type.
			z1Thumbnail = (ImageButton)actionsLayout.findViewById(R.id.thumbnail_button);
			z1Thumbnail.setVisibility(View.INVISIBLE);
			z1Thumbnail.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					MimeTypeMap map = MimeTypeMap.getSingleton();
					String ext = MimeTypeMap.getFileExtensionFromUrl(z1ThumbnailLocation);
					String type = map.getMimeTypeFromExtension(ext);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setDataAndType(z1ThumbnailURI, type);
					mainActivity.startActivity(intent);
				}
			});
			setThumbnail(false);
			z1StopRecording = (ImageButton)actionsLayout.findViewById(R.id.z1_stop_icon);
			
			// The argument passed to stopRecording is the inverse of isPaused: false when paused,
			// true while still recording. Afterwards the idle z1 layout is restored: video capture
			// art, red dot art, thumbnail and mode switch visible, timer, dot and stop button
			// gone.
			z1StopRecording.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(isPaused){
						stopRecording(false);
					}else{
						stopRecording(true);
					}
					z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.cam_capture_button_video_icn));
					z1RecordDrawable.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.red_record_circle));
					pictureIcon.setVisibility(View.VISIBLE);
					z1Thumbnail.setVisibility(View.VISIBLE);
					z1TimeMeasure.setVisibility(View.GONE);
					z1RecordDrawable.setVisibility(View.GONE);
					z1StopRecording.setVisibility(View.GONE);
					z1CaptureModeSwitch.setVisibility(View.VISIBLE);
					setThumbnail(false);
				}
			});
			
		}
		
		
		
		// Outside z1 mode the tap only raises isPicturing; no capture is started in this handler.
		// In z1 mode it opens the camera mode selector instead, hides the capture controls and
		// sets z1InModeSelect.
		pictureIcon.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(!z1Version){
					isPicturing = true;
				}else{
					rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					z1CameraModeSelector.open("sample_camera_app");
					// Any exception from reordering or hiding views is swallowed, so the colour
					// filter is still cleared and z1InModeSelect is still set.
					try{
						z1ModeSelectorContainer.bringToFront();
						rootLayout.requestLayout();
						rootLayout.invalidate();
						actionsLayout.setVisibility(View.GONE);
						settingsIcon.setVisibility(View.GONE);
						
					}catch(Exception ex){
					
					}
					((ImageView)view).clearColorFilter();
					z1InModeSelect = true;
				}
			}
			
		});
		
		if(z1Version){
		// Returning false leaves the event to the view, so the click listener that follows still
		// fires.
		z1PictureIcon.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View view, MotionEvent me) {
				return false;
			}
		});
		
		// Checks three states in order: recording (pause it), neither recording nor paused (take a
		// photo or start a video, by capture mode), and paused (resume). For example, in video
		// mode a first tap starts recording, a second pauses it and a third resumes it as a new
		// scene.
		z1PictureIcon.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(isRecording){
					pauseRecording();
					z1RecordDrawable.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.red_pause));
				}else if(!isPaused){
					if(z1CameraCaptureMode){
						isPicturing = true;
					}else{
						startRecording();
						pictureIcon.setVisibility(View.GONE);
						z1Thumbnail.setVisibility(View.GONE);
						actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
						z1StopRecording.setVisibility(View.VISIBLE);
						z1TimeMeasure.setText("00:00:00");
						settingsIcon.setVisibility(View.GONE);
						z1TimeMeasure.setVisibility(View.VISIBLE);
						z1RecordDrawable.setVisibility(View.VISIBLE);
						z1CaptureModeSwitch.setVisibility(View.GONE);
						z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.z1_pause));
					}
				}else if(isPaused){
					// Resume: a new scene starts
					scenes++;
					
					// The microphone recorder is rebuilt and started only when audio is on and
					// customTrackFilename is empty, meaning no mp3 or projector track was chosen.
					// customTrackFilename must not be null here because length() is called on it.
					if(recordAudio && !(customTrackFilename.length() > 0))
					{
						setupAudioRecorder();
						audioRecorder.start();
					}
					// Set here directly rather than through a helper, so the two flags must stay
					// consistent with what pauseRecording and startRecording set.
					isRecording = true;
					isPaused = false;
					
					z1RecordDrawable.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.red_record_circle));
					pictureIcon.setVisibility(View.GONE);
					z1Thumbnail.setVisibility(View.GONE);
					actionsLayout.findViewById(R.id.media_play_container).setVisibility(View.GONE);
					z1StopRecording.setVisibility(View.VISIBLE);
					z1CaptureModeSwitch.setVisibility(View.GONE);
					z1PictureIcon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.z1_pause));
				}
			}
		});}
		
		if(z1Version){
		// Only in z1 mode: darkens the picture icon with a translucent black filter while it
		// reports pressed and clears the filter otherwise. Returning false lets the click still go
		// through.
		pictureIcon.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent me) {
				if(view.isPressed()){
					((ImageView)view).setColorFilter(0x66000000);
				}else{
					((ImageView)view).clearColorFilter();
				}
				return false;
			}

		});
		}
	
	// Acts as a record/pause toggle. While recording it stops the spinner, hides the progress icon
	// and pauses. Otherwise it swaps in the spinning progress icon, starts recording, resets the
	// timer to 00:00:00, shows the recording dot and hides the settings and picture icons.
	recordIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			if(isRecording)
			{
				if(rotateAnimation != null)
				{
					rotateAnimation.cancel();
					rotateAnimation = null;
				}
				recordProgressIcon.setVisibility(View.GONE);
				pauseRecording();
			}else{
				recordIcon.setVisibility(View.GONE);
				recordProgressIcon.setVisibility(View.VISIBLE);
				
				if(rotateAnimation == null){
					// One full turn, 0 to 360 degrees, about the view's centre (0.5, 0.5 of its
					// own size). Each turn takes 1000 ms, repeats forever and uses a linear
					// interpolator, so the speed stays constant.
					rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					rotateAnimation.setInterpolator(new LinearInterpolator());
					rotateAnimation.setDuration(1000);
					recordProgressIcon.setAnimation(rotateAnimation);
					rotateAnimation.start();
				
				}
				
				startRecording();
				timeMeasure.setText("00:00:00");
				timeMeasure.setVisibility(View.VISIBLE);
				recordDrawable.setVisibility(View.VISIBLE);
				settingsIcon.setVisibility(View.GONE);
				pictureIcon.setVisibility(View.GONE);
			}
		}
	});
	
	// Same toggle as the record icon, but the pause branch also detaches the animation from the
	// view. The start branch leaves the timer label and recording dot untouched.
	recordProgressIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			if(isRecording){
				if(rotateAnimation != null)
				{
					rotateAnimation.cancel();
					recordProgressIcon.setAnimation(null);
					rotateAnimation = null;
				}
				pauseRecording();
			}else{
				recordIcon.setVisibility(View.GONE);
				recordProgressIcon.setVisibility(View.VISIBLE);
				
				if(rotateAnimation == null){
					rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					rotateAnimation.setInterpolator(new LinearInterpolator());
					rotateAnimation.setDuration(1000);
					recordProgressIcon.setAnimation(rotateAnimation);
					rotateAnimation.start();
				
				}
				startRecording();
				settingsIcon.setVisibility(View.GONE);
				pictureIcon.setVisibility(View.GONE);
			}
		}
	});
	
	// Tapping the pause icon resumes: it counts a new scene, sets isRecording, restarts the
	// microphone unless a custom track is set, and swaps the pause and stop icons for the spinning
	// progress icon.
	pauseIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			scenes++;
			isRecording = true;
			if(recordAudio && !(customTrackFilename.length() > 0))
			{
				setupAudioRecorder();
				audioRecorder.start();
			}
			recordProgressIcon.setVisibility(View.VISIBLE);
			pauseIcon.setVisibility(View.GONE);
			stopIcon.setVisibility(View.GONE);
			
			if(rotateAnimation == null){
				rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				rotateAnimation.setDuration(1000);
				recordProgressIcon.setAnimation(rotateAnimation);
				rotateAnimation.start();
			
			}
		}
	});
	
	// Ends the recording with stopRecording(false) and returns every capture icon to its idle
	// state, hiding the timer and the recording dot.
	stopIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			stopRecording(false);
			pauseIcon.setVisibility(View.GONE);
			stopIcon.setVisibility(View.GONE);
			recordIcon.setVisibility(View.VISIBLE);
			recordProgressIcon.setVisibility(View.GONE);
			settingsIcon.setVisibility(View.VISIBLE);
			pictureIcon.setVisibility(View.VISIBLE);
			
			timeMeasure.setVisibility(View.GONE);
			recordDrawable.setVisibility(View.GONE);
			
		}
	});
	
	// Opens the settings panel in place of the capture controls and hides the GL preview. If the
	// manual tab was left open, media preview is switched back on. If the media tab was left open,
	// its pager is rebuilt from disk.
	settingsIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			if(!z1Version){
				settingsPressedIcon.setVisibility(View.VISIBLE);
			}else{
				rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				settingsIcon.setVisibility(View.GONE);
			}
			
			
			actionsLayout.setVisibility(View.GONE);
			
			// Any exception from hiding the surface view is ignored, so the panel still opens.
			try{
				glesSurfaceView.setVisibility(View.GONE);
			}catch(Exception ex)
			{
				
			}
			
			
			settingsRoot.setVisibility(View.VISIBLE);
			
			if(manualLayout.getVisibility() == View.VISIBLE){
				toggleMediaPreview(true);
			}
			
			// mediaDirectory.list() returns null when the path is not a readable directory. Both
			// null and an empty listing show a toast, clear the pager and return early;
			// isSettingsOpen is therefore set before the return, because the assignment at the end
			// is skipped.
			if(mediaLayout.getVisibility() == View.VISIBLE)
			{
				String[] children = mediaDirectory.list();
					ArrayList<String> verifiedChildren = new ArrayList<String>();
					if(children != null && children.length >= 1){
						showLoading(true);
					}else{
						Toast myToast = Toast.makeText(mainActivity, "No Vintage media found.", Toast.LENGTH_SHORT);
			  			myToast.show();
			  			ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
			  			mediaPager.setAdapter(null);
			  			
						isSettingsOpen = true;
						
						showLoading(false);
			  			return;
					}
					// Only names containing "vintage_" count as app media. A directory holding
					// only other files takes the no-media branch below.
					for(int i = 0; i < children.length; i++)
					{
						if(children[i].contains("vintage_")){
							verifiedChildren.add(children[i]);
						}
					}
					if(verifiedChildren.size() >= 1){
						System.out.println("Found: "+verifiedChildren.size()+" media objects");
		  				MediaAdapter ma = new MediaAdapter(mainActivity.getSupportFragmentManager());
					
		  				ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
			  			ma.previewPaths = new String[verifiedChildren.size()];
			  			for(int i = 0; i < verifiedChildren.size(); i++)
			  			{
			  				ma.previewPaths[i] = verifiedChildren.get(i);
			  			}
			  			
			  			// Oldest first, so the newest ends up on the last page
			  			Arrays.sort(ma.previewPaths, new Comparator<String>(){
			  				@Override
			  				public int compare(String file1, String file2)
			  				{
			  					// Sorts by last-modified time, ascending. For files a (t=100), b
			  					// (t=300) and c (t=200) the order is a, c, b, and
			  					// setCurrentItem(2) opens b, the newest. A file that vanished
			  					// reports 0 and sorts first.
			  					return Long.valueOf(new File(mediaDirectory+"/"+file1).lastModified()).compareTo(new File(mediaDirectory+"/"+file2).lastModified());
			  				}
			  			});
			  			mediaPager.setAdapter(ma);
			  			mediaPager.setCurrentItem(ma.previewPaths.length - 1);
					}else{
						Toast myToast = Toast.makeText(mainActivity, "No Vintage media found.", Toast.LENGTH_SHORT);
			  			myToast.show();
			  			ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
			  			mediaPager.setAdapter(null);
			  			
						isSettingsOpen = true;
						
						showLoading(false);
					}
				
			}
			
			
			isSettingsOpen = true;
		}
	});
		
	// Closes the panel and brings back the capture controls; in z1 mode it also re-shows the
	// settings icon. It turns media preview off, shows the GL surface and clears isSettingsOpen.
	// Unlike the opening path, the surface call here is not wrapped in a try.
	settingsPressedIcon.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View view) {
			if(!z1Version){
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsPressedIcon.setVisibility(View.GONE);
			}else{
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				settingsPressedIcon.setVisibility(View.GONE);
			}
			toggleMediaPreview(false);
			glesSurfaceView.setVisibility(View.VISIBLE);
			
			isSettingsOpen = false;
		}
	});
	}
	
	/**
	 * Shows or hides the loading overlay. Because rotateAnimation is shared with the record icons,
	 * showing creates and attaches a spinner only when none exists, and hiding cancels and clears
	 * whatever animation the field holds.
	 */
	public static void showLoading(boolean showLoading)
	{
		if(showLoading){
			loadingLayout.setVisibility(View.VISIBLE);
			if(rotateAnimation == null){
				rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				rotateAnimation.setDuration(1000);
				loadingIcon.setAnimation(rotateAnimation);
				rotateAnimation.start();
			}
		}else{
			loadingLayout.setVisibility(View.GONE);
			if(rotateAnimation != null)
			{
				rotateAnimation.cancel();
				rotateAnimation = null;
			}
		}
	}
	
	/**
	 * Finds the settings panel views through mainActivity, applies headerFont and sets the initial
	 * state: BLUE grade, default resolution checked, all effect toggles dimmed. It then attaches
	 * every settings-side listener. Handlers set up in setupActionsView use the layouts found
	 * here, so this must run before those handlers fire.
	 */
	public static void setupSettingsViews()
	{

		// Only the field is set. Slider group visibility is left as the layout declares until
		// setColorGrade runs, for example when the manual tab is opened.
		colorGrade = ColorGrade.BLUE;
		
		// Setup loading layout
		loadingLayout = (RelativeLayout)mainActivity.findViewById(R.id.loading);
		loadingIcon = (ImageView)loadingLayout.findViewById(R.id.loading_icon);
		
		settingsRoot = (RelativeLayout) mainActivity.findViewById(R.id.settings_root);
	
		// 	1. Top Buttons for settings root
		setPresets = (TextView) settingsRoot.findViewById(R.id.set_presets);
		setPresets.setTypeface(headerFont);
		setManual = (TextView) settingsRoot.findViewById(R.id.set_manual);
		setManual.setTypeface(headerFont);
		setSettings = (TextView) settingsRoot.findViewById(R.id.set_settings);
		setSettings.setTypeface(headerFont);
		setMedia = (TextView) settingsRoot.findViewById(R.id.set_media);
		setMedia.setTypeface(headerFont);
		
	
		presetLayout = (RelativeLayout) settingsRoot.findViewById(R.id.presets_layout);
		manualLayout = (RelativeLayout) settingsRoot.findViewById(R.id.manual_layout);
		settingsLayout = (RelativeLayout) settingsRoot.findViewById(R.id.settings_layout);
		
		// Presets
		nineteenTwenty = (TextView) presetLayout.findViewById(R.id.preset_1920);
		nineteenTwenty.setTypeface(headerFont);
		nineteenThirty = (TextView) presetLayout.findViewById(R.id.preset_1930);
		nineteenThirty.setTypeface(headerFont);
		nineteenFifty = (TextView) presetLayout.findViewById(R.id.preset_1950);
		nineteenFifty.setTypeface(headerFont);
		nineteenSixty = (TextView) presetLayout.findViewById(R.id.preset_1960);
		nineteenSixty.setTypeface(headerFont);
		nineteenSeventy = (TextView) presetLayout.findViewById(R.id.preset_1970);
		nineteenSeventy.setTypeface(headerFont);
		
		mediaLayout = (RelativeLayout) settingsRoot.findViewById(R.id.media_layout);
		
		// Performance Settings
		performanceOptionsLabel = (TextView) settingsLayout.findViewById(R.id.performance_label);
		performanceOptionsLabel.setTypeface(headerFont);
		
		frontCameraCheckbox = (CheckBox)settingsLayout.findViewById(R.id.front_camera_toggle);
		frontCameraCheckbox.setTypeface(headerFont);
		// Without a front camera the toggle is removed from the layout entirely.
		if(!hasFrontCamera)
		{
			frontCameraCheckbox.setVisibility(View.GONE);
		}
		
		soundCheckbox = (CheckBox)settingsLayout.findViewById(R.id.sound_toggle);
		soundCheckbox.setTypeface(headerFont);
		
		saveTo = (TextView)settingsLayout.findViewById(R.id.save_to);
		saveTo.setTypeface(headerFont);
		
		orientationCheckbox = (CheckBox)settingsLayout.findViewById(R.id.orientation_toggle);
		// The orientation toggle is hidden in z1 mode; its typeface is still applied.
		if(z1Version)
			orientationCheckbox.setVisibility(View.GONE);
		orientationCheckbox.setTypeface(headerFont);
		
		lowResolutionRadio = (RadioButton)settingsLayout.findViewById(R.id.performance_radio_low);
		lowResolutionRadio.setTypeface(headerFont);
		defaultResolutionRadio = (RadioButton)settingsLayout.findViewById(R.id.performance_radio_default);
		defaultResolutionRadio.setTypeface(headerFont);
		// Checked at startup to match resolution index 1. Only the radio state is set;
		// changeResolution is not called here.
		defaultResolutionRadio.setChecked(true);
		mediumResolutionRadio = (RadioButton)settingsLayout.findViewById(R.id.performance_radio_medium);
		mediumResolutionRadio.setTypeface(headerFont);
		highResolutionRadio = (RadioButton)settingsLayout.findViewById(R.id.performance_radio_high);
		highResolutionRadio.setTypeface(headerFont);
		
		
		
		// Manual Settings
		blueSetting = (TextView) manualLayout.findViewById(R.id.blue_setting);
		greenSetting = (TextView) manualLayout.findViewById(R.id.green_setting);
		redSetting = (TextView) manualLayout.findViewById(R.id.red_setting);
		colorSetting = (TextView) manualLayout.findViewById(R.id.color_setting);
		
		colorSettingsLayout = (RelativeLayout) manualLayout.findViewById(R.id.color_settings_sliders);
		saturation = (SeekBar)colorSettingsLayout.findViewById(R.id.saturation);
		
		// label is reused for each slider caption only to apply the typeface, so the order of the
		// lows/highs label lookups has no effect.
		TextView label = (TextView)colorSettingsLayout.findViewById(R.id.saturation_label);
		label.setTypeface(headerFont);
		
		contrast = (SeekBar)colorSettingsLayout.findViewById(R.id.contrast);
		label = (TextView)colorSettingsLayout.findViewById(R.id.contrast_label);
		label.setTypeface(headerFont);
		brightness = (SeekBar)colorSettingsLayout.findViewById(R.id.brightness);
		label = (TextView)colorSettingsLayout.findViewById(R.id.brightness_label);
		label.setTypeface(headerFont);
		
		blueSettingsLayout = (RelativeLayout) manualLayout.findViewById(R.id.blue_sliders);
		blueLows = (SeekBar)blueSettingsLayout.findViewById(R.id.blue_lows);
		label = (TextView)blueSettingsLayout.findViewById(R.id.blue_highs_label);
		label.setTypeface(headerFont);
		blueHighs = (SeekBar)blueSettingsLayout.findViewById(R.id.blue_highs);
		label = (TextView)blueSettingsLayout.findViewById(R.id.blue_lows_label);
		label.setTypeface(headerFont);
		
		
		greenSettingsLayout = (RelativeLayout) manualLayout.findViewById(R.id.green_sliders);
		greenLows = (SeekBar)greenSettingsLayout.findViewById(R.id.green_lows);
		label = (TextView)greenSettingsLayout.findViewById(R.id.green_highs_label);
		label.setTypeface(headerFont);
		greenHighs = (SeekBar)greenSettingsLayout.findViewById(R.id.green_highs);
		label = (TextView)greenSettingsLayout.findViewById(R.id.green_lows_label);
		label.setTypeface(headerFont);
		
		
		redSettingsLayout = (RelativeLayout) manualLayout.findViewById(R.id.red_sliders);
		redLows = (SeekBar)redSettingsLayout.findViewById(R.id.red_lows);
		label = (TextView)redSettingsLayout.findViewById(R.id.red_highs_label);
		label.setTypeface(headerFont);
		redHighs = (SeekBar)redSettingsLayout.findViewById(R.id.red_highs);
		label = (TextView)redSettingsLayout.findViewById(R.id.red_lows_label);
		label.setTypeface(headerFont);
		
		effectsLayout = (RelativeLayout) manualLayout.findViewById(R.id.effects);
		label = (TextView)effectsLayout.findViewById(R.id.effects_label);
		label.setTypeface(headerFont);
		vignetteSetting = (TextView) effectsLayout.findViewById(R.id.vignette_setting);
		wornSetting = (TextView) effectsLayout.findViewById(R.id.worn_setting);
		leakySetting = (TextView) effectsLayout.findViewById(R.id.leaky_setting);
		grainSetting = (TextView) effectsLayout.findViewById(R.id.grain_setting);
		screenSetting = (TextView) effectsLayout.findViewById(R.id.screen_setting);
		// fullscreenSetting exists only outside z1 mode; every later use is behind the same check.
		if(!z1Version){
			fullscreenSetting = (TextView) effectsLayout.findViewById(R.id.fullscreen_setting);
		}
		
		// An alpha of 0.3 is the "off" look and 1 is the "on" look that the effect toggle handlers
		// switch between.
		vignetteSetting.setAlpha(0.3f);
		wornSetting.setAlpha(0.3f);
		leakySetting.setAlpha(0.3f);
		grainSetting.setAlpha(0.3f);
		screenSetting.setAlpha(0.3f);
		if(!z1Version){
			fullscreenSetting.setAlpha(0.3f);
		}
		
		
		// Each tab handler shows its own layout, hides the other three and marks its tab
		// background as pressed. The manual tab also turns media preview on and resets the slider
		// group to BLUE.
		setManual.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				manualLayout.setVisibility(View.VISIBLE);
				toggleMediaPreview(true);
				settingsLayout.setVisibility(View.GONE);
				presetLayout.setVisibility(View.GONE);
				mediaLayout.setVisibility(View.GONE);
				
				setColorGrade(ColorGrade.BLUE);
				
				setManual.setBackgroundResource(R.drawable.options_icon_pressed);
				setPresets.setBackgroundResource(R.drawable.options_icon);
				setMedia.setBackgroundResource(R.drawable.options_icon);
				setSettings.setBackgroundResource(R.drawable.options_icon);
			}
		});
		
		setPresets.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				presetLayout.setVisibility(View.VISIBLE);
				settingsLayout.setVisibility(View.GONE);
				manualLayout.setVisibility(View.GONE);
				toggleMediaPreview(false);
				mediaLayout.setVisibility(View.GONE);
				
				setPresets.setBackgroundResource(R.drawable.options_icon_pressed);
				setSettings.setBackgroundResource(R.drawable.options_icon);
				setManual.setBackgroundResource(R.drawable.options_icon);
				setMedia.setBackgroundResource(R.drawable.options_icon);
			}
		});
		
		setSettings.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				presetLayout.setVisibility(View.GONE);
				settingsLayout.setVisibility(View.VISIBLE);
				
				// In z1 mode the system bars are made visible on the settings tab.
				if(z1Version){
					rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
				
				manualLayout.setVisibility(View.GONE);
				toggleMediaPreview(false);
				mediaLayout.setVisibility(View.GONE);
				
				
				setSettings.setBackgroundResource(R.drawable.options_icon_pressed);
				setPresets.setBackgroundResource(R.drawable.options_icon);
				setManual.setBackgroundResource(R.drawable.options_icon);
				setMedia.setBackgroundResource(R.drawable.options_icon);
			}
		});
		
		// Rebuilds the media pager each time the tab is opened, with the same listing, filtering
		// and newest-last ordering as the settings icon handler.
		setMedia.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				presetLayout.setVisibility(View.GONE);
				settingsLayout.setVisibility(View.GONE);
				manualLayout.setVisibility(View.GONE);
				toggleMediaPreview(false);
				mediaLayout.setVisibility(View.VISIBLE);
				
				setMedia.setBackgroundResource(R.drawable.options_icon_pressed);
				setPresets.setBackgroundResource(R.drawable.options_icon);
				setManual.setBackgroundResource(R.drawable.options_icon);
				setSettings.setBackgroundResource(R.drawable.options_icon);
				// null or an empty listing shows the toast, clears the adapter and returns before
				// the filter loop.
				String[] children = mediaDirectory.list();
				
				ArrayList<String> verifiedChildren = new ArrayList<String>();
				if(children != null && children.length >= 1){
					showLoading(true);
				}else{
					Toast myToast = Toast.makeText(mainActivity, "No Vintage media found.", Toast.LENGTH_SHORT);
		  			myToast.show();
		  			ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
		  			mediaPager.setAdapter(null);
		  			
					isSettingsOpen = true;
					
					showLoading(false);
		  			return;
				}
				for(int i = 0; i < children.length; i++)
				{
					if(children[i].contains("vintage_")){
						verifiedChildren.add(children[i]);
					}
				}
				if(verifiedChildren.size() >= 1){
					System.out.println("Found: "+verifiedChildren.size()+" media objects");
	  				MediaAdapter ma = new MediaAdapter(mainActivity.getSupportFragmentManager());
				
	  				ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
		  			ma.previewPaths = new String[verifiedChildren.size()];
		  			for(int i = 0; i < verifiedChildren.size(); i++)
		  			{
		  				ma.previewPaths[i] = verifiedChildren.get(i);
		  			}
		  			
		  			// Oldest first, so the newest ends up on the last page
		  			Arrays.sort(ma.previewPaths, new Comparator<String>(){
		  				@Override
		  				public int compare(String file1, String file2)
		  				{
		  					return Long.valueOf(new File(mediaDirectory+"/"+file1).lastModified()).compareTo(new File(mediaDirectory+"/"+file2).lastModified());
		  				}
		  			});
		  			mediaPager.setAdapter(ma);
		  			mediaPager.setCurrentItem(ma.previewPaths.length - 1);
				}else{
					Toast myToast = Toast.makeText(mainActivity, "No Vintage media found.", Toast.LENGTH_SHORT);
		  			myToast.show();
		  			ViewPager mediaPager = ((ViewPager)mediaLayout.findViewById(R.id.media_pager));
		  			mediaPager.setAdapter(null);
		  			
					isSettingsOpen = true;
					
					showLoading(false);
				}
			}
		});
		
		// A preset sets the sliders, then uses performClick so each toggle's own handler keeps
		// value, alpha and status text in step. 1920 targets edge fade on, grain on, vignette off,
		// light leak off and screen on; the red, green and blue sliders are left as they are. It
		// then closes the panel and calls setSettings.
		nineteenTwenty.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// setProgress fires onProgressChanged with fromUser false, which writes the effect
				// value; for example, brightness 14 becomes 1.4. onStopTrackingTouch does not
				// fire, which is why setSettings is called at the end.
				saturation.setProgress(0);
				contrast.setProgress(4);
				brightness.setProgress(14);
				
				
				// Thresholds sit between a toggle's off value 0 and its on value: 1.2 against 1.3
				// for worn, 1.6 against 1.7 for vignette, 0.4 against 0.5 or 1.0 for the rest. A
				// click is issued only when the current state differs from the target.
				if(worn < 1.2f)
				{
					wornSetting.performClick();
				}
				if(grain < 0.4f){
					grainSetting.performClick();
				}
				if(vignette > 1.6f){
					vignetteSetting.performClick();
				}
				if(leak > 0.4f){
					leakySetting.performClick();
				}
				if(screen < 0.4f){
					screenSetting.performClick();
				}
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsPressedIcon.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				// Exceptions from restoring the surface or the z1 low-profile flag are ignored, so
				// the flag reset and setSettings still run.
				try{
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}catch(Exception ex){
					
				}
				isSettingsOpen = false;
				setSettings();
				
				
			}
		});
		
		// 1930 targets edge fade off, grain on, vignette on, light leak off and screen on, and
		// sets red lows 0.3, red highs 0.1 and the green and blue sliders to 0.
		nineteenThirty.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				saturation.setProgress(0);
				contrast.setProgress(14);
				brightness.setProgress(10);
				
				
				redLows.setProgress(3);
				redHighs.setProgress(1);

				greenLows.setProgress(0);
				greenHighs.setProgress(0);
				blueLows.setProgress(0);
				blueHighs.setProgress(0);
				if(worn > 1.2f)
				{
					wornSetting.performClick();
				}
				if(grain < 0.4f){
					grainSetting.performClick();
				}
				if(vignette < 1.6f){
					vignetteSetting.performClick();
				}
				if(leak > 0.4f){
					leakySetting.performClick();
				}
				if(screen < 0.4f){
					screenSetting.performClick();
				}
				
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsPressedIcon.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				try{
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}catch(Exception ex){
					
				}
				
				isSettingsOpen = false;
				setSettings();
			}
		});
		
		// 1950 targets edge fade off, grain on, vignette off, light leak off and screen on, with
		// red lows 0.5, red highs 0.2 and the other colour sliders at 0.
		nineteenFifty.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				saturation.setProgress(3);
				contrast.setProgress(11);
				brightness.setProgress(12);
				
				redLows.setProgress(5);
				redHighs.setProgress(2);

				greenLows.setProgress(0);
				greenHighs.setProgress(0);
				blueLows.setProgress(0);
				blueHighs.setProgress(0);
				if(worn > 1.2f)
				{
					wornSetting.performClick();
				}
				if(grain < 0.4f){
					grainSetting.performClick();
				}
				if(vignette > 1.6f){
					vignetteSetting.performClick();
				}
				if(leak > 0.4f){
					leakySetting.performClick();
				}
				if(screen < 0.4f){
					screenSetting.performClick();
				}
				
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsPressedIcon.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				try{
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}catch(Exception ex){
					
				}
				isSettingsOpen = false;
				setSettings();
			}
		});
		
		// 1960 targets edge fade off, grain on, vignette on, light leak off and screen off, with
		// red lows 0.2, red highs 0.1 and blue lows 0.2.
		nineteenSixty.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				saturation.setProgress(5);
				contrast.setProgress(7);
				brightness.setProgress(10);
				
				redLows.setProgress(2);
				redHighs.setProgress(1);

				
				greenLows.setProgress(0);
				greenHighs.setProgress(0);
				blueLows.setProgress(2);
				blueHighs.setProgress(0);
				if(worn > 1.2f)
				{
					wornSetting.performClick();
				}
				if(grain < 0.4f){
					grainSetting.performClick();
				}
				if(vignette < 1.6f){
					vignetteSetting.performClick();
				}
				if(leak > 0.4f){
					leakySetting.performClick();
				}
				if(screen > 0.4f){
					screenSetting.performClick();
				}
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);

				settingsPressedIcon.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				try{
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}catch(Exception ex){
					
				}
				
				isSettingsOpen = false;
				setSettings();
			}
		});
		
		// 1970 is the only preset that turns light leak on. It also targets edge fade off, grain
		// on, vignette on and screen off, and uses saturation 1.3 with blue lows 0.2 and the red
		// and green sliders at 0.
		nineteenSeventy.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				saturation.setProgress(13);
				contrast.setProgress(7);
				brightness.setProgress(10);
				
				redLows.setProgress(0);
				redHighs.setProgress(0);

				
				greenLows.setProgress(0);
				greenHighs.setProgress(0);
				blueLows.setProgress(2);
				blueHighs.setProgress(0);
				if(worn > 1.2f)
				{
					wornSetting.performClick();
				}
				if(grain < 0.4f){
					grainSetting.performClick();
				}
				if(vignette < 1.6f){
					vignetteSetting.performClick();
				}
				if(leak < 0.4f){
					leakySetting.performClick();
				}
				if(screen > 0.4f){
					screenSetting.performClick();
				}
				actionsLayout.setVisibility(View.VISIBLE);
				settingsRoot.setVisibility(View.GONE);
				settingsPressedIcon.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.VISIBLE);
				
				try{
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}catch(Exception ex){
					
				}
				isSettingsOpen = false;
				setSettings();
			}
		});
		
		// Acts only while the panel is open: it closes the panel, then calls changeFrontFacing
		// with the checkbox's new checked state. A click while the panel is closed still flips the
		// checkbox but changes no camera.
		frontCameraCheckbox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				
				if(isSettingsOpen){
					actionsLayout.setVisibility(View.VISIBLE);
					settingsRoot.setVisibility(View.GONE);
					settingsPressedIcon.setVisibility(View.GONE);
					settingsIcon.setVisibility(View.VISIBLE);
					glesSurfaceView.setVisibility(View.VISIBLE);
					
					isSettingsOpen = false;
					
					CheckBox checkboxView = (CheckBox)view;
					
					if(checkboxView.isChecked()){
						changeFrontFacing(true);
					}else{
						changeFrontFacing(false);
					}
					setSettings();
				}

			}
		});
		
		// With audio on, a tap turns it off and clears any custom track. With audio off it asks
		// for a source. Record uses the microphone (empty track name). MP3 opens a content picker
		// whose result arrives in the activity's onActivityResult with request code 0. Projector
		// points customTrackFilename at projector.mp3 in the app data directory.
		soundCheckbox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				
				
				if(recordAudio)
				{
					recordAudio = false;
					customTrackFilename = "";
					soundCheckbox.setText("Sound Options");
					setSettings();
				}else{
					AlertDialog.Builder soundOptions = new AlertDialog.Builder(mainActivity);
					soundOptions.setTitle("Sound Options");
					soundOptions.setMessage("Would you like to record audio or add your own mp3 track?")
						.setPositiveButton("Record", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								recordAudio = true;
								customTrackFilename = "";
								soundCheckbox.setText("Sound: Record");
								setSettings();
							}
						})
						.setNegativeButton("MP3", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The MP3 choice leaves customTrackFilename unchanged here, so the
								// microphone path stays in effect until the picked file is
								// handled.
								soundCheckbox.setText("Sound: Record");
								recordAudio = true;
								
								Intent intent = new Intent();
				                intent.setType("audio/mp3");
				                intent.setAction(Intent.ACTION_GET_CONTENT);
								mainActivity.startActivityForResult(Intent.createChooser(intent, "Open Audio (mp3) file"), 0);
							}
						})
						.setNeutralButton("Projector SFX", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								soundCheckbox.setText("Sound: Projector");
								recordAudio = true;
								customTrackFilename = mainActivity.getApplicationInfo().dataDir+"/projector.mp3";
								setSettings();
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener(){

									// Dismissing the dialog without a choice turns audio off and
									// unchecks the box that the tap had just checked.
									@Override
									public void onCancel(DialogInterface dialog) {
										recordAudio = false;
										soundCheckbox.setChecked(false);
										soundCheckbox.setText("Sound Options");
										setSettings();
									}
								}
							)
						.show();
				}
			
			}
		});
		
		// Shows the current save folder. Change opens a folder browser rooted at external storage.
		// Restore Default returns to "Vintage 8mm" under external storage. Both choices update
		// mediaDirectory, create the folder and store the path under "save_directory" in the
		// private Vintage8mmPreferences file.
		saveTo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				
				AlertDialog.Builder saveLocationOptions = new AlertDialog.Builder(mainActivity);
				saveLocationOptions.setTitle("Save Location");
				saveLocationOptions.setMessage("Current Save Location: \n"+mediaDirectory+"\n\n")
					.setPositiveButton("Change", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DirectoryChooserDialog directoryChooserDialog = 
									new DirectoryChooserDialog(mainActivity, 
											new DirectoryChooserDialog.ChosenDirectoryListener() 
											{
										
										@Override
												public void onChosenDir(String chosenDir) 
												{
													mediaDirectory = new File(chosenDir);
													mediaDirectory.mkdirs();
													
													Toast.makeText(
															mainActivity, "Chosen directory: " + 
													chosenDir, Toast.LENGTH_LONG).show();
													SharedPreferences.Editor spEditor = mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE).edit();
													spEditor.putString("save_directory", chosenDir);
													// commit writes the preference synchronously before
													// returning, so the new path is on disk by the time
													// the toast is visible.
													spEditor.commit();
												}
											}); 
									// Toggle new folder button enabling
									directoryChooserDialog.setNewFolderEnabled(true);
									// Start browsing at the external storage root; the listener receives the final selection.
									directoryChooserDialog.chooseDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					})
					.setNeutralButton("Restore Default", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mediaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Vintage 8mm");
			  				
			  				mediaDirectory.mkdirs();
			  				SharedPreferences.Editor spEditor = mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE).edit();
							spEditor.putString("save_directory", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Vintage 8mm");
							spEditor.commit();
						}
						
					})
					.show();
			}
		});
		
		// Flips portraitMode. Landscape gives the three icons an identity matrix. Portrait rotates
		// them 270 degrees about the centre of the record icon's drawable; for a 96x96 drawable
		// the pivot is (48, 48). The same matrix is applied to the picture and settings icons, so
		// they turn about that same point.
		orientationCheckbox.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(portraitMode){
					portraitMode = false;
					Matrix m = new Matrix();
					// The MATRIX scale type is needed for setImageMatrix to take effect; other
					// scale types build their own matrix.
					recordIcon.setScaleType(ImageView.ScaleType.MATRIX);
					pictureIcon.setScaleType(ImageView.ScaleType.MATRIX);
					settingsIcon.setScaleType(ImageView.ScaleType.MATRIX);
					
					recordIcon.setImageMatrix(m);
					pictureIcon.setImageMatrix(m);
					settingsIcon.setImageMatrix(m);
					actionsLayout.invalidate();
					
					setSettings();
				}else{
					portraitMode = true;
					Matrix m = new Matrix();
					recordIcon.setScaleType(ImageView.ScaleType.MATRIX);
					pictureIcon.setScaleType(ImageView.ScaleType.MATRIX);
					settingsIcon.setScaleType(ImageView.ScaleType.MATRIX);
					m.postRotate(270, recordIcon.getDrawable().getBounds().width()/2, recordIcon.getDrawable().getBounds().height()/2);
					recordIcon.setImageMatrix(m);
					pictureIcon.setImageMatrix(m);
					settingsIcon.setImageMatrix(m);
					actionsLayout.invalidate();
					
					setSettings();
				}
			
			}
		
		
		});
		// Low resolution acts only when the radio ends up checked and the panel is open. It then
		// closes the panel and calls changeResolution(0, false).
		lowResolutionRadio.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				RadioButton radioView = (RadioButton) view;
				
				if(radioView.isChecked()){
					if(isSettingsOpen){
						actionsLayout.setVisibility(View.VISIBLE);
						settingsRoot.setVisibility(View.GONE);
						settingsPressedIcon.setVisibility(View.GONE);
						settingsIcon.setVisibility(View.VISIBLE);
						glesSurfaceView.setVisibility(View.VISIBLE);
						if(z1Version){
							rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
						isSettingsOpen = false;
						
						changeResolution(0, false);
						setSettings();
					}
				}
			}
			
		});
		
		// The default, medium and high radios close the panel whenever it is open, then change
		// resolution (index 1, 2 or 3) only if the radio is checked.
		defaultResolutionRadio.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(isSettingsOpen){
					actionsLayout.setVisibility(View.VISIBLE);
					settingsRoot.setVisibility(View.GONE);
					settingsPressedIcon.setVisibility(View.GONE);
					settingsIcon.setVisibility(View.VISIBLE);
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
					isSettingsOpen = false;
					RadioButton radioView = (RadioButton) view;
				
					if(radioView.isChecked()){
						
						changeResolution(1, false);
						setSettings();
					}
				}
			}
			
		});
		
		mediumResolutionRadio.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(isSettingsOpen){
					actionsLayout.setVisibility(View.VISIBLE);
					settingsRoot.setVisibility(View.GONE);
					settingsPressedIcon.setVisibility(View.GONE);
					settingsIcon.setVisibility(View.VISIBLE);
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
					isSettingsOpen = false;
					RadioButton radioView = (RadioButton) view;
					if(radioView.isChecked()){
					
						changeResolution(2, false);
						setSettings();
					}
				}
			}
			
		});
		
		highResolutionRadio.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(isSettingsOpen){
					actionsLayout.setVisibility(View.VISIBLE);
					settingsRoot.setVisibility(View.GONE);
					settingsPressedIcon.setVisibility(View.GONE);
					settingsIcon.setVisibility(View.VISIBLE);
					glesSurfaceView.setVisibility(View.VISIBLE);
					if(z1Version){
						rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
					isSettingsOpen = false;
					RadioButton radioView = (RadioButton) view;
					if(radioView.isChecked()){
						
						changeResolution(3, false);
						setSettings();
					}
				}
			}
			
		});
		
		// The four colour tabs only switch which slider group is visible; effect values do not
		// change until a slider moves.
		blueSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				setColorGrade(ColorGrade.BLUE);
			}
		});
		
		greenSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				setColorGrade(ColorGrade.GREEN);
			}
		});
		
		redSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				setColorGrade(ColorGrade.RED);
			}
		});
		
		colorSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				setColorGrade(ColorGrade.COLOR);
			}
		});
		
		// While dragging, each change is stored at once as progress / 10 (for example 7 becomes
		// 0.7). setSettings runs once, when the finger lifts.
		blueLows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				blueShadow = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
	
		blueHighs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				// Qualified with Effects because this class has its own SeekBar field named
				// blueHighs, which would shadow the statically imported value. greenHighs,
				// redHighs, contrast and brightness below are qualified for the same reason.
				Effects.blueHighs = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		greenLows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				greenShadow = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
	
		greenHighs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				Effects.greenHighs = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		redLows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				redShadow = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
	
		redHighs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				Effects.redHighs = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				Effects.contrast = progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				// The saturation slider writes desaturation, so a larger progress sets a larger
				// desaturation value; for example, 13 becomes 1.3.
				desaturation =  progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int progressValue, boolean fromUser)
			{
				Effects.brightness =  progressValue / 10f;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
				setSettings();
			}
		});
		
		// Each effect toggle compares its value with a threshold below its on value. Here the
		// vignette goes from 0 to 1.7 or back to 0, the label alpha moves between 1 and 0.3, the
		// shared status line names the new state, and setSettings applies it.
		vignetteSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(vignette < 1.6f)
				{
					vignetteSetting.setAlpha(1f);
					vignette = 1.7f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("VIGNETTE ON");
					setSettings();
				}else{
					vignetteSetting.setAlpha(0.3f);
					vignette = 0.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("VIGNETTE OFF");
					setSettings();
				}
			}
		});
		
		// Edge fade switches between 0 and 1.3 against the 1.2 threshold that the presets also
		// test.
		wornSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				
				if(worn < 1.2f)
				{
					wornSetting.setAlpha(1f);
					worn = 1.3f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("EDGE FADE ON");
					setSettings();
				}else{
					wornSetting.setAlpha(0.3f);
					worn = 0.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("EDGE FADE OFF");
					setSettings();
				}
			}
		});
		
		// Light leak switches between 0 and 0.5 against a 0.4 threshold.
		leakySetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				if(leak < 0.4f)
				{
					leakySetting.setAlpha(1f);
					leak = 0.5f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("LIGHT LEAK ON");
					setSettings();
				}else{
					leakySetting.setAlpha(0.3f);
					leak = 0.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("LIGHT LEAK OFF");
					setSettings();
				}
			}
			
		});
		
		
		// Grain switches between 0 and 0.5 against a 0.4 threshold.
		grainSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				if(grain < 0.4f)
				{
					grainSetting.setAlpha(1f);
					grain = 0.5f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("GRAIN ON");
					setSettings();
				}else{
					grainSetting.setAlpha(0.3f);
					grain = 0.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("GRAIN OFF");
					setSettings();
				}
			}
			
		});
		
		
		
		// Screen switches between 0 and 1.0 against a 0.4 threshold.
		screenSetting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				if(screen < 0.4f)
				{
					screenSetting.setAlpha(1f);
					screen = 1.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("SCREEN ON");
					setSettings();
				}else{
					screenSetting.setAlpha(0.3f);
					screen = 0.0f;
					((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("SCREEN OFF");
					setSettings();
				}
			}
			
		});
		
		// Only outside z1 mode. Fullscreen switches between 0 and 1.0 against a 0.5 threshold.
		if(!z1Version){
			fullscreenSetting.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v){
					if(fullscreen < 0.5f)
					{
						fullscreenSetting.setAlpha(1f);
						fullscreen = 1.0f;
						((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("FULLSCREEN ON");
						setSettings();
					}else{
						fullscreenSetting.setAlpha(0.3f);
						fullscreen = 0.0f;
						((TextView)effectsLayout.findViewById(R.id.effects_status)).setText("FULLSCREEN OFF");
						setSettings();
					}
				}
				
			});
		}
	}
	
	/**
	 * Stores the grade, then shows only that grade's slider group and highlights its tab at full
	 * alpha, with the other three at 0.6. color must not be null, because a switch on a null enum
	 * throws NullPointerException.
	 */
	public static void setColorGrade(ColorGrade color)
	{
		colorGrade = color;
		
		
		switch(colorGrade)
		{
			case BLUE:
				greenSettingsLayout.setVisibility(View.GONE);
				redSettingsLayout.setVisibility(View.GONE);
				colorSettingsLayout.setVisibility(View.GONE);
				
				blueSettingsLayout.setVisibility(View.VISIBLE);
				greenSetting.setAlpha(0.6f);
				redSetting.setAlpha(0.6f);
				blueSetting.setAlpha(1.0f);
				colorSetting.setAlpha(0.6f);
				break;
			case GREEN:
				blueSettingsLayout.setVisibility(View.GONE);
				redSettingsLayout.setVisibility(View.GONE);
				colorSettingsLayout.setVisibility(View.GONE);
				
				greenSettingsLayout.setVisibility(View.VISIBLE);
				greenSetting.setAlpha(1.0f);
				redSetting.setAlpha(0.6f);
				blueSetting.setAlpha(0.6f);
				colorSetting.setAlpha(0.6f);
				break;
			case RED:
				blueSettingsLayout.setVisibility(View.GONE);
				greenSettingsLayout.setVisibility(View.GONE);
				colorSettingsLayout.setVisibility(View.GONE);
				
				redSettingsLayout.setVisibility(View.VISIBLE);
				greenSetting.setAlpha(0.6f);
				redSetting.setAlpha(1.0f);
				blueSetting.setAlpha(0.6f);
				colorSetting.setAlpha(0.6f);
				break;
			case COLOR:
				blueSettingsLayout.setVisibility(View.GONE);
				greenSettingsLayout.setVisibility(View.GONE);
				redSettingsLayout.setVisibility(View.GONE);
				
				colorSettingsLayout.setVisibility(View.VISIBLE);
				greenSetting.setAlpha(0.6f);
				redSetting.setAlpha(0.6f);
				blueSetting.setAlpha(0.6f);
				colorSetting.setAlpha(1.0f);
				break;
		}
	}
}
