/*
 * Hosts GLESRenderer in an OpenGL ES 2 view with an 8-bit RGBA surface and no depth or stencil,
 * and sizes the view to the camera frame's aspect.
 */
package com.velnoto.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class GLESSurfaceView extends GLSurfaceView {

    public GLESRenderer renderer;

    public GLESSurfaceView(Context context) {

        super(context);

        setEGLContextClientVersion(2);

        renderer = new GLESRenderer();

        if (!Commons.z1Version) {
            setZOrderMediaOverlay(true);
            setZOrderOnTop(true);
        }

        getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);

        setEGLConfigChooser(8, 8, 8, 8, 0,0);

        setRenderer(renderer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (Commons.editingColors) {
            // Width is height × frame aspect; for example, height 1080 with 640 × 480 frames gives
            // 1440, and editingColors halves this to 720 × 540.
            setMeasuredDimension((int) ((height / 2) * Commons.currentFrameWidth / Commons.currentFrameHeight), height / 2);
        } else {
            setMeasuredDimension((int) (height * Commons.currentFrameWidth / Commons.currentFrameHeight), height);
        }
    }
}
