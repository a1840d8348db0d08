/*
 * Maps readings from the orientation sensor onto the camera UI. Landscape leaves the icons
 * unrotated and portrait turns them by 270 degrees, with UI orientation 2 or 1 passed to the mode
 * selector. Commons.setSettings runs only when the shared Commons.portraitMode flips, and nothing
 * happens until the selector exists.
 */
package com.velnoto.common;

import android.content.Context;
import android.view.OrientationEventListener;

import com.velnoto.vintage8mmvideocamera.R;
import com.velnoto.vintage8mmvideocamera.Views;

public class ExtendedOrientationEventListener extends OrientationEventListener {

    public ExtendedOrientationEventListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (Commons.z1CameraModeSelector == null)
            return;
        // Readings from 30 to 60 and from 300 to 330 match neither branch, so the last state
        // holds: 90 gives landscape, 45 changes nothing and 10 gives portrait.
        if (60 < orientation && orientation < 300) {
            // Landscape
            Commons.z1CameraModeSelector.setUiOrientation(2);
            Views.z1PictureIcon.setRotation(0f);
            Views.z1CaptureModeSwitch.setRotation(0f);
            Views.pictureIcon.setRotation(0f);
            Views.settingsIcon.setRotation(0f);
            Views.z1Thumbnail.setRotation(0f);
            Views.actionsLayout.findViewById(R.id.media_play_container).setRotation(0f);
            if (Commons.portraitMode) {
                Commons.portraitMode = false;
                Commons.setSettings();
            }
        } else if (330 <= orientation || orientation < 30) {
            // Portrait
            Commons.z1CameraModeSelector.setUiOrientation(1);
            // This branch also takes -1, which OrientationEventListener reports when orientation
            // is unknown, such as when the device lies flat.
            Views.z1PictureIcon.setRotation(270f);
            Views.z1CaptureModeSwitch.setRotation(270f);
            Views.pictureIcon.setRotation(270f);
            Views.settingsIcon.setRotation(270f);
            Views.z1Thumbnail.setRotation(270f);
            Views.actionsLayout.findViewById(R.id.media_play_container).setRotation(270f);
            if (!Commons.portraitMode) {
                Commons.portraitMode = true;
                Commons.setSettings();
            }
        }
    }
}
