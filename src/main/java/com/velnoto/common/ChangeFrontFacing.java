/*
 * Switches the shared camera between front and default facing on a background thread, then
 * rebuilds the preview. doInBackground works only on static state in Commons. It releases the old
 * camera, opens a new one with fallbacks and records in Commons.isFrontFacing which facing was
 * really opened. It then picks five preview sizes into Commons.supportedResolutions and sets the
 * frame size from the saved "resolution" preference. onPostExecute then runs on the UI thread,
 * replaces the GL surface and starts the preview, so the caller must set frontFacing before
 * execute().
 */
package com.velnoto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;

import com.velnoto.vintage8mmvideocamera.Views;

import java.util.ArrayList;
import java.util.List;

/**
 * Reopens the camera with the requested facing, rebuilds the five-entry resolution list and
 * applies the saved preview size off the UI thread. The front-camera checkbox and the preview
 * surface are then set in onPostExecute.
 */
public class ChangeFrontFacing extends AsyncTask<Void, Void, Void> {

    /**
     * Requested facing, where true asks for a front camera; doInBackground reads it once, so it
     * has to be set before execute().
     */
    public boolean frontFacing;

    @Override
    protected Void doInBackground(Void... params) {
        // Only a change of facing reopens the camera; when it already matches, doInBackground does
        // nothing, but onPostExecute still rebuilds the surface and restarts the preview.
        if (frontFacing != Commons.isFrontFacing) {
            // The held camera is released before any open, because a camera still held by this
            // process cannot be opened again.
            Commons.releaseCamera();
            Commons.camera = null;
            if (frontFacing) {
                boolean foundFace = false;
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                // Takes the first camera whose CameraInfo reports front facing; the single info
                // object is overwritten on each pass.
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        foundFace = true;
                        try {
                            Commons.camera = Camera.open(i);
                        } catch (Exception e) {
                            // One retry: release whatever is held and open the same index again; a
                            // second failure is not caught and propagates out of doInBackground.
                            Commons.releaseCamera();
                            Commons.camera = null;
                            Commons.camera = Camera.open(i);
                        }
                        Commons.isFrontFacing = true;
                        break;
                    }
                }
                // No front camera exists, so the default camera is used and onPostExecute unchecks
                // the checkbox to match what was opened.
                if (!foundFace) {
                    try {
                        Commons.camera = Camera.open();
                    } catch (Exception e) {
                        Commons.releaseCamera();
                        Commons.camera = null;
                        Commons.camera = Camera.open();
                    }
                    // Camera.open() returns null when the device has no back-facing camera, so the
                    // first front camera is opened instead and isFrontFacing is set to true to
                    // match.
                    if (Commons.camera == null) {
                        numCameras = Camera.getNumberOfCameras();
                        for (int i = 0; i < numCameras; i++) {
                            Camera.getCameraInfo(i, info);
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                try {
                                    Commons.camera = Camera.open(i);
                                    Commons.isFrontFacing = true;
                                } catch (Exception e) {
                                    Commons.releaseCamera();
                                    Commons.camera = null;
                                    Commons.camera = Camera.open(i);
                                    Commons.isFrontFacing = true;
                                }
                                break;
                            }
                        }
                    } else {
                        Commons.isFrontFacing = false;
                    }
                }
            } else {
                // Back facing requested: the same open with one retry, and the same null fallback
                // to the first front camera, as in the branch above.
                try {
                    Commons.camera = Camera.open();
                } catch (Exception e) {
                    Commons.releaseCamera();
                    Commons.camera = null;
                    Commons.camera = Camera.open();
                }
                if (Commons.camera == null) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    int numCameras = Camera.getNumberOfCameras();
                    for (int i = 0; i < numCameras; i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            try {
                                Commons.camera = Camera.open(i);
                                Commons.isFrontFacing = true;
                            } catch (Exception e) {
                                Commons.releaseCamera();
                                Commons.camera = null;
                                Commons.camera = Camera.open(i);
                                Commons.isFrontFacing = true;
                            }
                            break;
                        }
                    }
                } else {
                    Commons.isFrontFacing = false;
                }
            }
            // Continuous video focus is set only when listed, since setParameters throws on an
            // unsupported value.
            Camera.Parameters parameters = Commons.camera.getParameters();
            List<String> FocusModes = parameters.getSupportedFocusModes();
            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Five entries are chosen by width alone, so heights are never compared and ties keep
            // the earlier size. For widths 1920, 1280, 640, 352, 320 and 176 the list becomes 176,
            // 320, 352, 640 and 1920. When no size is at or under a cap, idx stays 0 and the first
            // reported size fills that slot.
            Commons.supportedResolutions = new ArrayList<>();
            int bestWidth = 9999;
            int idx = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width < bestWidth) {
                    bestWidth = sizes.get(i).width;
                    idx = i;
                }
            }
            // The lowest resolution
            Commons.supportedResolutions.add(sizes.get(idx));

            // The widest resolution with a width of 320 or smaller
            bestWidth = 0;
            idx = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width <= 320 && sizes.get(i).width > bestWidth) {
                    bestWidth = sizes.get(i).width;
                    idx = i;
                }
            }
            Commons.supportedResolutions.add(sizes.get(idx));

            // The widest resolution with a width of 480 or smaller
            bestWidth = 0;
            idx = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width <= 480 && sizes.get(i).width > bestWidth) {
                    bestWidth = sizes.get(i).width;
                    idx = i;
                }
            }
            Commons.supportedResolutions.add(sizes.get(idx));

            // The widest resolution with a width of 640 or smaller
            bestWidth = 0;
            idx = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width <= 640 && sizes.get(i).width > bestWidth) {
                    bestWidth = sizes.get(i).width;
                    idx = i;
                }
            }
            Commons.supportedResolutions.add(sizes.get(idx));

            // The highest resolution
            bestWidth = 0;
            idx = 0;
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width > bestWidth) {
                    bestWidth = sizes.get(i).width;
                    idx = i;
                }
            }
            Commons.supportedResolutions.add(sizes.get(idx));

            // The saved "resolution" value is an index into the five-entry list and defaults to 1,
            // the 320 cap; a stored value outside 0 to 4 throws here.
            SharedPreferences sharedPreferences = Commons.mainActivity.getSharedPreferences("Vintage8mmPreferences", Context.MODE_PRIVATE);
            Commons.currentFrameWidth = Commons.supportedResolutions.get(sharedPreferences.getInt("resolution", 1)).width;
            Commons.currentFrameHeight = Commons.supportedResolutions.get(sharedPreferences.getInt("resolution", 1)).height;
            parameters.setPreviewSize((int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight);
            // If the camera rejects the parameters, a fresh set carrying only the new preview size
            // is tried, which drops the focus mode. If that also fails, entry 0, the narrowest
            // size, is used, and a third failure propagates.
            try {
                Commons.camera.setParameters(parameters);
            } catch (Exception e) {
                parameters = Commons.camera.getParameters();
                parameters.setPreviewSize((int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight);
                try {
                    Commons.camera.setParameters(parameters);
                } catch (Exception f) {
                    parameters = Commons.camera.getParameters();
                    if (Commons.supportedResolutions.size() > 0) {
                        parameters.setPreviewSize(Commons.supportedResolutions.get(0).width, Commons.supportedResolutions.get(0).height);
                        Commons.currentFrameWidth = Commons.supportedResolutions.get(0).width;
                        Commons.currentFrameHeight = Commons.supportedResolutions.get(0).height;
                    } else {
                        parameters.setPreviewSize(sizes.get(sizes.size() - 1).width, sizes.get(sizes.size() - 1).height);
                        Commons.currentFrameWidth = sizes.get(sizes.size() - 1).width;
                        Commons.currentFrameHeight = sizes.get(sizes.size() - 1).height;
                    }
                    Commons.camera.setParameters(parameters);
                }
            }
            // Both capture flags are cleared only on this reopen path; when the facing did not
            // change they keep their values.
            Commons.isRecording = false;
            Commons.isPicturing = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread, so the checkbox is set here to the facing that was opened. The old
        // GL surface is removed and a new one is added before startPreview.
        Views.frontCameraCheckbox.setChecked(Commons.isFrontFacing);
        Commons.rootLayout.removeView(Commons.glesSurfaceView);
        Commons.glesSurfaceView = null;
        Commons.addPreviewSurface();

        // Preview starts only if a camera was opened; a failed start releases and clears the
        // shared camera before throwing.
        if (Commons.camera != null) {
            try {
                Commons.camera.startPreview();
            } catch (Exception e) {
                Commons.camera.release();
                Commons.camera = null;
                throw new RuntimeException("Couldn't start preview in CFF");
            }
        }

        Commons.toggleMediaPreview(false);

        // Relies on addPreviewSurface having assigned a new view, since the field was set to null
        // just above.
        Commons.glesSurfaceView.setVisibility(View.VISIBLE);
        // Marks settings closed and makes the loading overlay transparent and hidden, leaving the
        // live preview in view.
        Views.isSettingsOpen = false;
        Views.loadingLayout.setBackgroundColor(Color.TRANSPARENT);
        Views.showLoading(false);
    }
}
