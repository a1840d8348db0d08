/*
 * Renders each camera preview frame through three OpenGL ES 2 passes on the GLSurfaceView render
 * thread. First the camera's external texture is drawn into an offscreen framebuffer at frame
 * size. That result is then drawn through an effects shader into a second framebuffer, which is
 * finally drawn to the screen at the view's size. Frame pacing against Commons.targetFrametime
 * decides whether a frame runs all passes or only redraws the last effects texture. While
 * recording, the effects pass is read back with a timestamp and written to the pipe; while taking
 * a picture, the screen pass is read back and saved as a JPEG. State is shared through the static
 * Commons, Shaders and Effects members.
 */
package com.velnoto.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.velnoto.vintage8mmvideocamera.Effects;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLESRenderer implements GLSurfaceView.Renderer {

    /**
     * Full-screen quad at z = 0 as four corners (x, y, z): top-left, bottom-left, bottom-right,
     * top-right. Its 2-unit height exactly fills the frustum's vertical range, because the quad
     * sits at the near-plane distance from the eye.
     */
    static float[] squareCoords =
            {-1.0f, 1.0f, 0.0f,
                    -1.0f, -1.0f, 0.0f,
                    1.0f, -1.0f, 0.0f,
                    1.0f, 1.0f, 0.0f};

    /**
     * Two triangles, (0,1,2) and (0,2,3), split the quad along its top-left to bottom-right
     * diagonal.
     */
    private short[] drawOrder = {0, 1, 2, 0, 2, 3}; // order to draw vertices

    /**
     * One (u, v) pair per corner of squareCoords. u is 1 on the left (x = -1) corners and 0 on the
     * right, so texture u runs opposite to x. The look-at from negative z set in onSurfaceCreated
     * also flips x on screen, so the two reversals combine.
     */
    private float[] texCoords = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * GL reads vertex data from these while drawing, so they are direct buffers in native byte
     * order, built once in the constructor.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * Uniform and attribute locations are looked up again on every pass, because the program
     * changes between passes and between the normal and fs shader variants. These fields only hold
     * the latest lookup.
     */
    private int positionHandle;
    private int textureCoordinateHandle;
    private int previewSurfaceHandle;
    private int effectedTextureHandle;
    private int surfaceMatrixHandle;
    private int imageWidthHandle;
    private int imageHeightHandle;
    private int MVPMatrixHandle;

    /**
     * Wall-clock times of this frame and the previous one, used for frame pacing.
     */
    private long glesCurrentFrameTime;
    private long glesLastFrameTime;

    /**
     * Last picture taken, rotated when in portrait mode.
     */
    private Bitmap savedFrame;

    /**
     * RGBA readback of the effects pass at frame size. Its first four bytes are overwritten with
     * the frame's timestamp before the whole array is written to the pipe.
     */
    private ByteBuffer savedVideoFrameBuffer;

    /**
     * Sized for the picture snapshot: width is screen height scaled by the frame aspect.
     */
    private ByteBuffer savedPictureFrameBuffer;

    /**
     * MVPMatrix is projection × view, rebuilt when the surface changes. modelMatrix and
     * resultMatrix are scratch space reused by every pass.
     */
    private final float[] MVPMatrix = new float[16];
    private final float[] ProjMatrix = new float[16];
    private final float[] VMatrix = new float[16];
    private final float[] surfaceMatrix = new float[16];

    private final float[] modelMatrix = new float[16];
    private final float[] resultMatrix = new float[16];

    /**
     * Builds CPU-side buffers only and needs no GL context.
     */
    public GLESRenderer() {
        // Float.SIZE / 8 is 4 bytes, so the 12 quad floats take 48 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * (Float.SIZE / 8));
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        // Rewinds to 0, because put left the position at the end and GL reads from the current
        // position.
        vertexBuffer.position(0);

        ByteBuffer tcb = ByteBuffer.allocateDirect(texCoords.length * (Float.SIZE / 8));
        tcb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tcb.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * (Short.SIZE / 8));
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
    }

    /**
     * Runs on the render thread when the EGL context is created. It resets the pacing clocks,
     * allocates readback buffers from the current Commons sizes, builds the shaders and attaches
     * the camera preview to their surface texture.
     */
    @SuppressWarnings("static-access")
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        glesCurrentFrameTime = System.currentTimeMillis();
        // Both clocks start equal, so the first frame's delta counts only from here.
        glesLastFrameTime = glesCurrentFrameTime;

        // Four bytes per RGBA pixel; for example, 640 × 480 gives 1,228,800 bytes. It is allocated
        // only here, so it reflects the frame size at surface creation.
        savedVideoFrameBuffer = ByteBuffer.allocateDirect((int)(Commons.currentFrameWidth * Commons.currentFrameHeight * 4));
        savedVideoFrameBuffer.order(ByteOrder.nativeOrder());
        savedVideoFrameBuffer.position(0);

        // For example, screen height 1080 with 640 × 480 frames gives 1440 × 1080 × 4 = 6,220,800
        // bytes.
        savedPictureFrameBuffer = ByteBuffer.allocateDirect((int)(Commons.currentScreenHeight * Commons.currentFrameWidth/Commons.currentFrameHeight * Commons.currentScreenHeight * 4));
        savedPictureFrameBuffer.order(ByteOrder.nativeOrder());
        savedPictureFrameBuffer.position(0);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Any failure, including the two explicit null checks, is swallowed and surface creation
        // continues. onDrawFrame then tests previewImageSurface for null before drawing.
        try {
            Shaders.Setup();
            if(Commons.camera == null) throw new RuntimeException("Camera is null.");
            if(Shaders.previewImageSurface == null) throw new RuntimeException("PreviewImageSurface is null.");
            // Camera preview frames now arrive on this SurfaceTexture, which onDrawFrame latches
            // with updateTexImage.
            Commons.camera.setPreviewTexture(Shaders.previewImageSurface);
        } catch (Exception ignored) {

        }

        // Every pass draws one opaque quad over the whole viewport, so blending, depth testing and
        // culling are all off.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        Matrix.setLookAtM(VMatrix, 0, 0, 0, -3, 0f, 0f, 0f, 0f, 1.0f, 0.0f); // Camera set to: x 0, y 0, z -3. Looking in direction x 0, y 0, z 0. Tilt 0.

        // Calculate the projection and view transformation
        Matrix.multiplyMM(MVPMatrix, 0, ProjMatrix, 0, VMatrix, 0);

        // Raises only the render thread, which is where GLSurfaceView calls this method.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    }

    /**
     * Called after onSurfaceCreated and on every resize. Until it runs, ProjMatrix is all zeros,
     * so MVPMatrix becomes meaningful only here.
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        GLES20.glViewport(0, 0, width, height);

        // For example, 1440 × 1080 gives a ratio of 1.333, so the near plane spans x in [-1.333,
        // 1.333] and y in [-1, 1].
        float ratio = (float) width / height;

        // A near plane at 3 matches the eye's distance to the quad at z = 0, so the quad's y range
        // of ±1 fills the view height.
        Matrix.frustumM(ProjMatrix, 0, -ratio, ratio, -1.0f, 1.0f, 3, 20);

        // Calculate the projection and view transformation
        Matrix.multiplyMM(MVPMatrix, 0, ProjMatrix, 0, VMatrix, 0);
    }

    /**
     * Called once per frame on the render thread. It decides whether to skip, then either runs the
     * preview, effects and screen passes with optional readbacks, or only redraws the last effects
     * texture to the screen.
     */
    @SuppressLint("NewApi")
    public void onDrawFrame(GL10 unused) {

        glesCurrentFrameTime = System.currentTimeMillis();
        // frameDelta keeps growing across skipped frames and restarts after a drawn one, so a
        // frame is drawn once the accumulated time reaches targetFrametime. For example, with a 40
        // ms target and 16 ms intervals: 16 skips, 32 skips, 48 draws, then the count restarts at
        // 16.
        if(Commons.skipFrame) {
            Commons.frameDelta += (glesCurrentFrameTime - glesLastFrameTime);
        } else {
            Commons.frameDelta = (glesCurrentFrameTime - glesLastFrameTime);
        }
        if (Commons.frameDelta < Commons.targetFrametime) {
            Commons.skipFrame = true;
        } else {
            Commons.skipFrame = false;
        }
        glesLastFrameTime = glesCurrentFrameTime;

        // In this mode a frame is processed only after Shaders.getFrame has been set, and its
        // image is latched here rather than in the preview pass. The flag is cleared so each
        // signalled frame is used once.
        if(Commons.galaxyNoteEdition) {
            if(Shaders.getFrame.get()) {
                Shaders.previewImageSurface.updateTexImage();
                Shaders.previewImageSurface.getTransformMatrix(surfaceMatrix);
                Shaders.getFrame.set(false);
            } else {
                // With no new camera image, this forces the redraw-only branch even when pacing
                // would allow a frame.
                Commons.skipFrame = true;
            }
        }

        if(!Commons.skipFrame) {
            // Both must exist: the surface supplies the camera image, and the view's measured size
            // sets the final viewport.
            if (Shaders.previewImageSurface != null && Commons.glesSurfaceView != null) {

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                GLES20.glViewport(0, 0, (int) Commons.currentFrameWidth, (int) Commons.currentFrameHeight); // To use smaller framebuffers and temp textures. Scaling it back onDrawFrame().

                // Pass 1 draws the camera image into previewFramebuffer.
                GLES20.glUseProgram(Shaders.previewToTextureShader);

                // Latches the newest camera frame and its texture transform; in the other mode
                // this already happened above.
                if (!Commons.galaxyNoteEdition) {
                    Shaders.previewImageSurface.updateTexImage();
                    Shaders.previewImageSurface.getTransformMatrix(surfaceMatrix);
                }

                surfaceMatrixHandle = GLES20.glGetUniformLocation(Shaders.previewToTextureShader, "surfaceMatrix");

                // Supplies the SurfaceTexture's transform, which is fetched again on each latched
                // frame.
                GLES20.glUniformMatrix4fv(surfaceMatrixHandle, 1, false, surfaceMatrix, 0);

                previewSurfaceHandle = GLES20.glGetUniformLocation(Shaders.previewToTextureShader, "previewImage");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Camera frames arrive as an external OES texture rather than GL_TEXTURE_2D, so
                // this target must be used for the preview sampler.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, Shaders.previewSurfaceHandle[0]);

                // Points the sampler at texture unit 0, where the texture was just bound.
                GLES20.glUniform1i(previewSurfaceHandle, 0);

                positionHandle = GLES20.glGetAttribLocation(Shaders.previewToTextureShader, "vPosition");
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                textureCoordinateHandle = GLES20.glGetAttribLocation(Shaders.previewToTextureShader, "vTexCoords");
                GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
                GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

                // Bound before the draw so the quad renders offscreen instead of to the screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, Shaders.previewFramebuffer[0]);

                MVPMatrixHandle = GLES20.glGetUniformLocation(Shaders.previewToTextureShader, "uMVPMatrix");

                Matrix.setIdentityM(modelMatrix, 0);

                // Widens the quad by the frame aspect; for example, 640 / 480 turns x ±1 into
                // ±1.333. This matches the projection's ±ratio when the view has the frame's
                // aspect, as GLESSurfaceView.onMeasure sets it.
                Matrix.scaleM(modelMatrix, 0, Commons.currentFrameWidth / Commons.currentFrameHeight, 1.0f, 1.0f);

                // Multiplication order matters: the model scale is applied to the vertices before
                // view and projection.
                Matrix.multiplyMM(resultMatrix, 0, MVPMatrix, 0, modelMatrix, 0);

                GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, resultMatrix, 0);

                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

                // Attributes are disabled after each draw, because the next pass looks up
                // locations in a different program.
                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(textureCoordinateHandle);

                if(Commons.galaxyNoteEdition) {
                    // In this mode the latched image is released right after the preview pass has
                    // drawn it.
                    Shaders.previewImageSurface.releaseTexImage();
                }

                // Pass 2 runs the effects shader into effectsFramebuffer, still at frame size.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, Shaders.effectsFramebuffer[0]);

                int activeEffectsShader;

                // fullscreen acts as a flag: below 0.5 selects the normal effects shader,
                // otherwise the fs variant. The same test later selects the screen shader.
                if (Effects.fullscreen < 0.5f) {

                    GLES20.glUseProgram(Shaders.textureToEffectsShader);
                    activeEffectsShader = Shaders.textureToEffectsShader;

                } else {

                    GLES20.glUseProgram(Shaders.fsTextureToEffectsShader);
                    activeEffectsShader = Shaders.fsTextureToEffectsShader;

                }

                positionHandle = GLES20.glGetAttribLocation(activeEffectsShader, "vPosition");
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                textureCoordinateHandle = GLES20.glGetAttribLocation(activeEffectsShader, "vTexCoords");
                GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
                GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

                effectedTextureHandle = GLES20.glGetUniformLocation(activeEffectsShader, "previewTexture");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Samples the preview pass result as an ordinary 2D texture.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Shaders.previewTextureHandle[0]);

                GLES20.glUniform1i(effectedTextureHandle, 0);

                MVPMatrixHandle = GLES20.glGetUniformLocation(activeEffectsShader, "uMVPMatrix");

                Matrix.setIdentityM(modelMatrix, 0);

                Matrix.scaleM(modelMatrix, 0, Commons.currentFrameWidth / Commons.currentFrameHeight, 1.0f, 1.0f);

                Matrix.multiplyMM(resultMatrix, 0, MVPMatrix, 0, modelMatrix, 0);

                GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, resultMatrix, 0);

                // Effect uniforms go to the same program selected above.
                if (Effects.fullscreen < 0.5f) {
                    Effects.setUniforms(Shaders.textureToEffectsShader);
                } else {
                    Effects.setUniforms(Shaders.fsTextureToEffectsShader);
                }

                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(textureCoordinateHandle);

                if (Commons.isRecording) {

                    // Reads the still-bound effects framebuffer as RGBA at frame size. This must
                    // happen before framebuffer 0 is bound below.
                    GLES20.glReadPixels(0, 0, (int) Commons.currentFrameWidth, (int) Commons.currentFrameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, savedVideoFrameBuffer);

                    // Checked again, so a recording that stopped after the readback writes
                    // nothing.
                    if(Commons.isRecording) {

                        // Timestamp for the first frame; later frames add elapsed time measured in
                        // units of targetFrametime.
                        float currentPTS = 3.5f;

                        try {

                            if (Commons.frameCount > 0) {
                                // For example, lastPTS 3.5, frameDelta 48 ms and targetFrametime
                                // 40 ms give 3.5 + 1.2 = 4.7. Time that accumulated across skipped
                                // frames therefore shows up as a larger step.
                                currentPTS = Commons.lastPTS + (float) ((double) Commons.frameDelta / Commons.targetFrametime);
                            }
                            // Overwrites the first four bytes of pixel data with the timestamp as
                            // a float, so the pipe receives timestamp and frame in one block.
                            savedVideoFrameBuffer.putFloat(0, currentPTS);

                            Commons.lastPTS = currentPTS;

                            Commons.ffmpegPipe.write(savedVideoFrameBuffer.array());

                        } catch (Exception ffmpeg) {

                            // A write failure propagates only while recording is still on; errors
                            // after recording stops are dropped.
                            if(Commons.isRecording) {
                                throw new RuntimeException("Couldn't write to FFMPEG pipe: " + Log.getStackTraceString(ffmpeg));
                            }

                        }

                    }

                    // Increments after each readback, so only a readback with frameCount 0 uses
                    // the fixed 3.5 timestamp.
                    Commons.frameCount++;
                }
                
                // Pass 3 draws the effects texture to the default framebuffer at the view's
                // measured size.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                GLES20.glViewport(0, 0, Commons.glesSurfaceView.getMeasuredWidth(), Commons.glesSurfaceView.getMeasuredHeight());

                int activeEffectsToScreen;

                if(Effects.fullscreen < 0.5f) {

                    GLES20.glUseProgram(Shaders.effectsToScreenShader);
                    activeEffectsToScreen = Shaders.effectsToScreenShader;

                } else {

                    GLES20.glUseProgram(Shaders.fsEffectsToScreenShader);
                    activeEffectsToScreen = Shaders.fsEffectsToScreenShader;

                }

                // The screen shader receives the frame size, which is separate from the viewport
                // size.
                imageWidthHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "imageWidth");
                imageHeightHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "imageHeight");

                GLES20.glUniform1f(imageWidthHandle, Commons.currentFrameWidth);
                GLES20.glUniform1f(imageHeightHandle, Commons.currentFrameHeight);

                positionHandle = GLES20.glGetAttribLocation(activeEffectsToScreen, "vPosition");
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                textureCoordinateHandle = GLES20.glGetAttribLocation(activeEffectsToScreen, "vTexCoords");
                GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
                GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

                effectedTextureHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "effectedTexture");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Shaders.effectsTextureHandle[0]);

                GLES20.glUniform1i(effectedTextureHandle, 0);

                MVPMatrixHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "uMVPMatrix");

                Matrix.setIdentityM(modelMatrix, 0);

                Matrix.scaleM(modelMatrix, 0, Commons.currentFrameWidth / Commons.currentFrameHeight, 1.0f, 1.0f);

                Matrix.multiplyMM(resultMatrix, 0, MVPMatrix, 0, modelMatrix, 0);

                GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, resultMatrix, 0);

                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(textureCoordinateHandle);

                // The snapshot is read from the screen after pass 3, so it includes the screen
                // shader's output.
                if (Commons.isPicturing) {

                    int h = (int) Commons.currentScreenHeight;
                    // w keeps the frame aspect at screen height; for example, a height of 1080
                    // with 640 × 480 frames gives w = 1440.
                    int w = (int) (Commons.currentScreenHeight * Commons.currentFrameWidth / Commons.currentFrameHeight);
                    
                    int[] b = new int[w * h];
                    int[] bt = new int[w * h];

                    IntBuffer ib = IntBuffer.wrap(b);
                    ib.position(0);
                    // Reads from the bottom-left corner, which is GL's origin, into b.
                    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

                    // Flips rows, because GL rows run bottom-up and Bitmap rows run top-down. k
                    // always equals i.
                    for (int i = 0, k = 0; i < h; i++, k++) {
                        //remember, that OpenGL bitmap is incompatible with Android bitmap
                        //and so, some correction need.
                        for (int j = 0; j < w; j++) {
                            int pix = b[i * w + j];
                            // Swaps each pixel's lowest and third bytes. For example, 0xFF332211
                            // becomes 0xFF112233, turning the RGBA bytes read as an int into the
                            // ARGB int that createBitmap expects.
                            int pb = (pix >> 16) & 0xff;
                            int pr = (pix << 16) & 0x00ff0000;
                            int pix1 = (pix & 0xff00ff00) | pr | pb;
                            bt[(h - k - 1) * w + j] = pix1;
                        }
                    }

                    Bitmap unrotatedFrame = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
                    
                    if(Commons.portraitMode) {
                        android.graphics.Matrix m = new android.graphics.Matrix();
                        // Rotates 90 degrees about the centre with filtering on. createBitmap with
                        // a matrix sizes the result to fit, so w × h becomes h × w.
                        m.setRotate(90f, unrotatedFrame.getWidth() / 2, unrotatedFrame.getHeight() / 2);
                        savedFrame = Bitmap.createBitmap(unrotatedFrame, 0, 0, unrotatedFrame.getWidth(), unrotatedFrame.getHeight(), m, true);
                    } else {
                        savedFrame = unrotatedFrame;
                    }

                    // The name has one-second resolution, so a second picture taken within the
                    // same second reuses the first one's file name.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    String currentDateandTime = sdf.format(new Date());
                    File savedPicture;

                    try {

                        savedPicture = new File(Commons.mediaDirectory + "/vintage_" + currentDateandTime + "_picture.jpg");
                        try (FileOutputStream fos = new FileOutputStream(savedPicture)) {
                            // Writes JPEG at quality 90; try-with-resources closes the stream.
                            savedFrame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        }

                    } catch (Exception pictureFile) {
                        // Any I/O failure becomes a RuntimeException on the render thread, and
                        // isPicturing remains set.
                        throw new RuntimeException("Failed to save picture.");
                    }

                    ContentValues image = new ContentValues();
                    // Registers the file path with MediaStore so the picture appears in the
                    // device's image collection.
                    image.put(MediaStore.Images.Media.DATA, savedPicture.getAbsolutePath());
                    Commons.mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    Commons.lastPictureFilename = Commons.mediaDirectory + "/vintage_" + currentDateandTime + "_picture.jpg";
                    // Cleared only after the save succeeds, so one request produces one picture.
                    Commons.isPicturing = false;
                    
                    // The toast and thumbnail touch views, so they run on the UI thread rather
                    // than this render thread.
                    Commons.mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(Commons.z1Version) Commons.setThumbnail(false);
                            Toast completeToast = Toast.makeText(Commons.mainActivity, "Picture has been saved to media", Toast.LENGTH_SHORT);
                            completeToast.show();
                        }
                    });
                }
            }
        } else {
            // In this mode releaseTexImage is also called on skipped frames.
            if(Commons.galaxyNoteEdition) {
                Shaders.previewImageSurface.releaseTexImage();
            }

            // Redraws the last effects texture to the screen with no new camera or effects work.
            // It is pass 3 without the picture readback, so changes to one copy should go to the
            // other.
            if (Shaders.previewImageSurface != null && Commons.glesSurfaceView != null) {

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                GLES20.glViewport(0, 0, Commons.glesSurfaceView.getMeasuredWidth(), Commons.glesSurfaceView.getMeasuredHeight());

                int activeEffectsToScreen;

                if(Effects.fullscreen < 0.5f) {

                    GLES20.glUseProgram(Shaders.effectsToScreenShader);
                    activeEffectsToScreen = Shaders.effectsToScreenShader;

                } else {

                    GLES20.glUseProgram(Shaders.fsEffectsToScreenShader);
                    activeEffectsToScreen = Shaders.fsEffectsToScreenShader;

                }

                imageWidthHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "imageWidth");
                imageHeightHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "imageHeight");

                GLES20.glUniform1f(imageWidthHandle, Commons.currentFrameWidth);
                GLES20.glUniform1f(imageHeightHandle, Commons.currentFrameHeight);

                positionHandle = GLES20.glGetAttribLocation(activeEffectsToScreen, "vPosition");
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                textureCoordinateHandle = GLES20.glGetAttribLocation(activeEffectsToScreen, "vTexCoords");
                GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
                GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

                effectedTextureHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "effectedTexture");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Shaders.effectsTextureHandle[0]);

                GLES20.glUniform1i(effectedTextureHandle, 0);

                MVPMatrixHandle = GLES20.glGetUniformLocation(activeEffectsToScreen, "uMVPMatrix");

                Matrix.setIdentityM(modelMatrix, 0);

                Matrix.scaleM(modelMatrix, 0, Commons.currentFrameWidth / Commons.currentFrameHeight, 1.0f, 1.0f);

                Matrix.multiplyMM(resultMatrix, 0, MVPMatrix, 0, modelMatrix, 0);

                GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, resultMatrix, 0);

                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
            }
        }

    }
}
