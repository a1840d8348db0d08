/*
 * Starts the camera screen in two phases. In the background it creates the media folder, clears
 * the shared surface references, sets a 15 fps target, initializes effects, passes the ffmpeg,
 * font and audio paths under the app's data directory to prepareFFMPEG, and opens the camera. Back
 * on the UI thread it hides the loading view, syncs the settings controls, starts the preview, and
 * then applies first-run defaults or the saved settings. Commons.isInitiated is set only after all
 * of that completes without throwing.
 */
package com.velnoto.vintage8mmvideocamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.velnoto.common.Commons;
import com.velnoto.common.Shaders;

import java.io.File;

public class Initiate extends AsyncTask<Void, Void, Void>  {
	
	@Override
	protected Void doInBackground(Void... arg0) {
		Commons.mediaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vintage 8mm");
		Commons.mediaDirectory.mkdirs();

		// Cleared so that references from an earlier start are not carried over; Shaders.Setup
		// assigns previewImageSurface again when it runs.
		Commons.glesSurfaceView = null;
		Shaders.previewImageSurface = null;
		
		Commons.targetFramerate = 15;
		
		if(Commons.z1Version)
			Commons.z1CameraCaptureMode = true;
		
		Effects.initiateEffects();

		Commons.prepareFFMPEG(Commons.mainActivity.getApplicationInfo().dataDir + "/ffmpeg", Commons.mainActivity.getApplicationInfo().dataDir + "/videofont.ttf", Commons.mainActivity.getApplicationInfo().dataDir + "/projector.mp3");
		
		Commons.initiateCamera();
		
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
    	Views.showLoading(false);
		
		// With no camera the task throws on the UI thread rather than showing the controls.
		if(Commons.camera == null){
			throw new RuntimeException("Camera is dead");
		}

		// Views are touched on the UI thread only: the settings show the facing and the stored
		// resolution that initiateCamera opened. Indices 1 and 4 leave all three radios unchecked.
		Views.frontCameraCheckbox.setChecked(Commons.isFrontFacing);
		Views.lowResolutionRadio.setChecked(Commons.currentResolutionIndex == 0);
		Views.mediumResolutionRadio.setChecked(Commons.currentResolutionIndex == 2);
		Views.highResolutionRadio.setChecked(Commons.currentResolutionIndex == 3);
		
		// If attaching the surface or starting the preview fails, the camera is released before
		// the exception so it is not left held.
		try {
			Commons.addPreviewSurface();
			Commons.camera.startPreview();	
		} catch (Exception e){
			Commons.camera.release();
			throw new RuntimeException("Failed to initiate surface");
		}
		
		Views.actionsLayout.setVisibility(View.VISIBLE);
		
    	// settings_initiated marks the first run. On the first run, a simulated tap runs
    	// nineteenSixty's click listener and the default folder is stored as save_directory. Later
    	// runs read that folder back (falling back to the default), recreate it, and restore the
    	// last settings.
    	if(!Commons.mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE).getBoolean("settings_initiated", false)){
    		Views.nineteenSixty.performClick();

    		Editor spEditor = Commons.mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE).edit();
    		spEditor.putString("save_directory", Commons.mediaDirectory.getAbsolutePath());
    		spEditor.commit();
    	} else {    		
    		SharedPreferences sp = Commons.mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE);
    		Commons.mediaDirectory = new File(sp.getString("save_directory", Commons.mediaDirectory.getAbsolutePath()));
    		Commons.mediaDirectory.mkdirs();
    		Commons.setLastSettings();
    	}
		
		// commit writes synchronously, so the flag is stored before isInitiated is raised.
		Editor preferences = Commons.mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE).edit();
		preferences.putBoolean("settings_initiated", true);
		preferences.commit();
		
		Commons.isInitiated = true;
    }
}
