/*
 * Reopens the camera with its current facing, applies a chosen entry of the five-size resolution
 * list and restarts the preview. doInBackground always releases the camera first and opens a front
 * or default camera with fallbacks. It then rebuilds Commons.supportedResolutions the same way
 * ChangeFrontFacing does and stores the chosen size and index in Commons. onPostExecute, on the UI
 * thread, either hands off to ChangeFrontFacing or replaces the GL surface, starts the preview and
 * restores the visibility that mode select needs. newResolution, and changeToFront if used, are
 * set before execute().
 */
package com.velnoto.common;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;

import com.velnoto.vintage8mmvideocamera.Views;

import java.util.ArrayList;
import java.util.List;

public class ChangeResolution extends AsyncTask<Void, Void, Void> {

    /**
     * Index into the five-entry list, from 0 for the narrowest to 4 for the widest; a value
     * outside 0 to 4 throws when the list is read.
     */
    public int newResolution;
    /**
     * When true, onPostExecute starts a ChangeFrontFacing that asks for front and leaves the
     * surface and preview work to it. If this task already opened a front camera, that task finds
     * the facing unchanged and only rebuilds the surface; otherwise it tries front again.
     */
    public boolean changeToFront = false;

    @Override
    protected Void doInBackground(Void... params) {

        // Released on every run, because every run reopens the camera even when the facing stays
        // the same.
        Commons.releaseCamera();

        if (Commons.isFrontFacing) {
            System.out.println("Changing resolution for front face");
            boolean foundFace = false;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            // Each front camera is tried in turn. An open failure is swallowed and the next one is
            // tried, and foundFace becomes true only after a successful open.
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    foundFace = false;
                    try {
                        Commons.camera = Camera.open(i);
                        Commons.isFrontFacing = true;
                        foundFace = true;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
            // No front camera was opened, so the default camera is used and onPostExecute unchecks
            // the front checkbox.
            if (!foundFace) {
                // Falls back to the default camera, with one retry after a release; a second
                // failure propagates.
                try {
                    Commons.camera = Camera.open();
                } catch (Exception e) {
                    Commons.releaseCamera();
                    Commons.camera = Camera.open();
                }
                // Camera.open() returns null when there is no back-facing camera, so the first
                // front camera is taken and the facing stays front.
                if (Commons.camera == null) {
                    numCameras = Camera.getNumberOfCameras();
                    for (int i = 0; i < numCameras; i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            try {
                                Commons.camera = Camera.open(i);
                            } catch (Exception e) {
                                Commons.releaseCamera();
                                Commons.camera = Camera.open(i);
                            }
                            Commons.isFrontFacing = true;
                            break;
                        }
                    }
                } else {
                    Commons.isFrontFacing = false;
                }
            }
        } else {
            // Back facing: the same default open with one retry and the same front-camera fallback
            // as above.
            try {
                Commons.camera = Camera.open();
            } catch (Exception e) {
                Commons.releaseCamera();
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
                        } catch (Exception e) {
                            Commons.releaseCamera();
                            Commons.camera = Camera.open(i);
                        }
                        Commons.isFrontFacing = true;
                        break;
                    }
                }
            } else {
                Commons.isFrontFacing = false;
            }
        }
        // The focus mode is set only when supported, so setParameters does not reject it.
        Camera.Parameters parameters = Commons.camera.getParameters();
        List<String> FocusModes = parameters.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Size picking matches ChangeFrontFacing. The five entries are chosen by width alone: the
        // narrowest, the widest at or under 320, 480 and 640, and the widest overall. idx 0 is the
        // pick when no size fits a cap.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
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

        // Unlike ChangeFrontFacing, the index comes from newResolution rather than the saved
        // preference, and it is also stored in currentResolutionIndex.
        Commons.currentFrameWidth = Commons.supportedResolutions.get(newResolution).width;
        Commons.currentFrameHeight = Commons.supportedResolutions.get(newResolution).height;
        Commons.currentResolutionIndex = newResolution;
        parameters.setPreviewSize((int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight);
        // On rejection, the code retries with fresh parameters holding only the new size, then
        // falls back to entry 0; a third failure propagates.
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
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Views are touched on the UI thread only: the checkbox shows the facing that was opened.
        Views.frontCameraCheckbox.setChecked(Commons.isFrontFacing);
        if (changeToFront) {
            ChangeFrontFacing changeFrontFacing = new ChangeFrontFacing();
            changeFrontFacing.frontFacing = true;
            changeFrontFacing.execute();
        } else {
            // The null check lets this run when no surface has been added yet.
            if (Commons.glesSurfaceView != null) {
                Commons.rootLayout.removeView(Commons.glesSurfaceView);
                Commons.glesSurfaceView = null;
            }
            Commons.addPreviewSurface();
            // Both a missing camera and a failed startPreview end in a RuntimeException thrown on
            // the UI thread.
            if (Commons.camera == null) {
                throw new RuntimeException("Camera is dead");
            }
            try {
                Commons.camera.startPreview();
            } catch (Exception f) {
                throw new RuntimeException("Can't start preview");
            }
            Views.loadingLayout.setBackgroundColor(Color.TRANSPARENT);
            Views.showLoading(false);
            // In mode select the new surface and the action bar are hidden, and any exception from
            // these views is ignored.
            if (Commons.z1InModeSelect) {
                try {
                    Commons.glesSurfaceView.setVisibility(View.GONE);
                    Views.actionsLayout.setVisibility(View.GONE);
                } catch (Exception e) {}
            }
            Commons.toggleMediaPreview(false);
            // In mode select the surface stays hidden behind the selector.
            if (!Commons.z1InModeSelect) {
                Commons.glesSurfaceView.setVisibility(View.VISIBLE);
            }
            Views.isSettingsOpen = false;
        }
    }
}
