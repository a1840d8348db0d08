/*
 * Sets up the GLES 2.0 objects for rendering camera frames: it compiles and links five shader
 * programs from the source strings held here. It wraps a new external OES texture in a
 * SurfaceTexture that receives frames. It also creates two RGBA textures of the current frame
 * size, each bound as colour attachment 0 of its own framebuffer. The preview program samples the
 * external texture, and the others sample a plain 2D texture. All handles live in public static
 * fields that Setup fills, so Setup must run with a current GL context before anything reads them.
 */
package com.velnoto.common;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.velnoto.vintage8mmvideocamera.Effects;

import java.util.concurrent.atomic.AtomicBoolean;

public class Shaders {

	/**
	 * Single-element arrays because glGenTextures and glGenFramebuffers write names into an int
	 * array at offset 0. GL never hands out 0 as a name, and Setup skips configuring any object
	 * whose handle stays 0.
	 */
	public static int[] previewSurfaceHandle = new int[1], previewTextureHandle = new int[1], effectsTextureHandle = new int[1],
			previewFramebuffer = new int[1], effectsFramebuffer = new int[1];
	
	/**
	 * Created by Setup only when previewSurfaceHandle[0] is nonzero; otherwise it keeps its
	 * earlier value.
	 */
	public static SurfaceTexture previewImageSurface;
	/**
	 * Raised from onFrameAvailable, which SurfaceTexture may call on any thread, so an atomic flag
	 * is used; Setup assigns it only on the single-buffer branch.
	 */
	public static AtomicBoolean getFrame;

	/**
	 * The two textureToEffects programs share one vertex shader, as do the two effectsToScreen
	 * programs; each pair differs only in its fragment shader.
	 */
	public static int previewToTextureShader, textureToEffectsShader, effectsToScreenShader, fsTextureToEffectsShader, fsEffectsToScreenShader;
	
	/**
	 * The position is multiplied as a row vector, which applies the transpose of uMVPMatrix, and
	 * the texture coordinate is transformed by surfaceMatrix before it reaches the fragment stage.
	 */
	private static String previewToTextureVertex =
            "uniform mat4 uMVPMatrix;" +
            "uniform mat4 surfaceMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vTexCoords;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "gl_Position = vPosition * uMVPMatrix;" +
                "vec4 texCoords = surfaceMatrix * vec4(vTexCoords.xy, 0, 1);" +
                "fTexCoords = texCoords.xy;" +
            "}";

	/**
	 * samplerExternalOES needs the GL_OES_EGL_image_external extension; RGB is copied and alpha is
	 * forced to 1.
	 */
	private static String previewToTextureFragment =
            "#version 100\n" +
            "#extension GL_OES_EGL_image_external:require\n" +
            "precision mediump float;" +
            "uniform samplerExternalOES previewImage;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "gl_FragColor.xyz = texture2D(previewImage, fTexCoords).xyz; gl_FragColor.w = 1.0;" +
            "}";
	
	/**
	 * Setup compiles whatever the effects strings hold, so they must be assigned before it runs;
	 * only two of the four fragment strings get compiled, chosen by the precision test.
	 */
	public static String effectsVertex;

	public static String effectsFragment;
	
	public static String fsEffectsFragment;

	public static String fsHighEffectsFragment;

    public static String highEffectsFragment;

	private static String effectsToScreenVertex =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vTexCoords;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "gl_Position = vPosition * uMVPMatrix;" +
                "fTexCoords = vTexCoords;" +
            "}";

	/**
	 * Fades alpha to 0 in a thin band at the edges. spacing is half of (1 - height/width); for
	 * 640x480 it is 0.125, and x is pushed that far away from the centre. So x = 0.8 becomes
	 * 0.925, distX = 0.425, xD ≈ 0.39, and at y = 0.5 alpha = min(1, 0.61 * 15) = 1. x = 0.9
	 * passes 1.0 and is capped there, giving distX = 0.5, xD ≈ 1.03 and alpha 0. Along y, alpha
	 * stays 1 until |y - 0.5| exceeds about 0.49 and reaches 0 near 0.4975.
	 */
	private static String effectsToScreenFragment =
            "#version 100\n" +
            "precision mediump float;" +
            "uniform float imageWidth;" +
            "uniform float imageHeight;" +
            "uniform sampler2D effectedTexture;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;" +
                "float distX = abs(min(1.0, fTexCoords.x+ (spacing * mix(-1.0, 1.0, step(0.5, fTexCoords.x))) ) - 0.5);" +
                "float distY = abs(fTexCoords.y - 0.5);" +
                "float xD = pow(distX, 6.0) * 66.0;" +
                "float yD = pow(distY, 6.0) * 66.0;" +
                "gl_FragColor.xyz = texture2D(effectedTexture, fTexCoords).xyz; gl_FragColor.w = clamp(min(1.0, (max(0.0,(1.0-xD)) * max(0.0,(1.0-yD)) * 15.0)), 0.0, 1.0);" +
            "}";

    /**
     * Same sampling but with alpha fixed at 1, so no edge fade.
     */
    private static String fsEffectsToScreenFragment =
            "#version 100\n" +
            "precision mediump float;" +
            "uniform float imageWidth;" +
            "uniform float imageHeight;" +
            "uniform sampler2D effectedTexture;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "gl_FragColor.xyz = texture2D(effectedTexture, fTexCoords).xyz; gl_FragColor.w = 1.0;" +
            "}";

    /**
     * The two highp strings match their mediump counterparts apart from the precision line.
     */
    private static String fsHighEffectsToScreenFragment =
            "#version 100\n" +
            "precision highp float;" +
            "uniform float imageWidth;" +
            "uniform float imageHeight;" +
            "uniform sampler2D effectedTexture;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "gl_FragColor.xyz = texture2D(effectedTexture, fTexCoords).xyz; gl_FragColor.w = 1.0;" +
            "}";

    private static String highEffectsToScreenFragment =
            "#version 100\n" +
            "precision highp float;" +
            "uniform float imageWidth;" +
            "uniform float imageHeight;" +
            "uniform sampler2D effectedTexture;" +
            "varying vec2 fTexCoords;" +
            "void main() {" +
                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;" +
                "float distX = abs(min(1.0, fTexCoords.x+ (spacing * mix(-1.0, 1.0, step(0.5, fTexCoords.x))) ) - 0.5);" +
                "float distY = abs(fTexCoords.y - 0.5);" +
                "float xD = pow(distX, 6.0) * 66.0;" +
                "float yD = pow(distY, 6.0) * 66.0;" +
                "gl_FragColor.xyz = texture2D(effectedTexture, fTexCoords).xyz; gl_FragColor.w = clamp(min(1.0, (max(0.0,(1.0-xD)) * max(0.0,(1.0-yD)) * 15.0)), 0.0, 1.0);" +
            "}";

    /**
     * Order matters: programs first, then the external texture and its SurfaceTexture, then each
     * RGBA texture with storage before the framebuffer that attaches it.
     */
    @SuppressLint("NewApi")
    public static void Setup(){

        // A single check decides precision for all four effect and screen fragments: highp
        // variants if the extension string contains OES_fragment_precision_high, mediump ones
        // otherwise.
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        boolean getHigh = false;

        if (extensions.contains("OES_fragment_precision_high")) {
            getHigh = true;
        }

        int previewToTextureVert = loadShader(GLES20.GL_VERTEX_SHADER, previewToTextureVertex, "previewToTextureVert");
        int previewToTextureFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, previewToTextureFragment, "previewToTextureFrag");

        previewToTextureShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(previewToTextureShader, previewToTextureVert);
        GLES20.glAttachShader(previewToTextureShader, previewToTextureFrag);
        GLES20.glLinkProgram(previewToTextureShader);

        // Compiled once and attached to two programs, since a shader object can be shared between
        // programs.
        int effectsVert = loadShader(GLES20.GL_VERTEX_SHADER, effectsVertex, "effectsVert");
        int fsEffectsFrag, effectsFrag;

        if(getHigh){
            fsEffectsFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, fsHighEffectsFragment, "fsHighEffectsFrag");
            effectsFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, highEffectsFragment, "highEffectsFrag");
        } else {
            fsEffectsFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, fsEffectsFragment, "fsEffectsFrag");
            effectsFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, effectsFragment, "effectsFrag");
        }

        textureToEffectsShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(textureToEffectsShader, effectsVert);
        GLES20.glAttachShader(textureToEffectsShader, effectsFrag);
        GLES20.glLinkProgram(textureToEffectsShader);

        fsTextureToEffectsShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(fsTextureToEffectsShader, effectsVert);
        GLES20.glAttachShader(fsTextureToEffectsShader, fsEffectsFrag);
        GLES20.glLinkProgram(fsTextureToEffectsShader);

        int effectsToScreenVert = loadShader(GLES20.GL_VERTEX_SHADER, effectsToScreenVertex, "effectsToScreenVert");
        int fsEffectsToScreenFrag, effectsToScreenFrag;

        if(getHigh){
            fsEffectsToScreenFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, fsHighEffectsToScreenFragment, "fsHighEffectsToScreenFrag");
            effectsToScreenFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, highEffectsToScreenFragment, "highEffectsToScreenFrag");
        } else {
            fsEffectsToScreenFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, fsEffectsToScreenFragment, "fsEffectsToScreenFrag");
            effectsToScreenFrag = loadShader(GLES20.GL_FRAGMENT_SHADER, effectsToScreenFragment, "effectsToScreenFrag");
        }

        effectsToScreenShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(effectsToScreenShader, effectsToScreenVert);
        GLES20.glAttachShader(effectsToScreenShader, effectsToScreenFrag);
        GLES20.glLinkProgram(effectsToScreenShader);
        
        fsEffectsToScreenShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(fsEffectsToScreenShader, effectsToScreenVert);
        GLES20.glAttachShader(fsEffectsToScreenShader, fsEffectsToScreenFrag);
        GLES20.glLinkProgram(fsEffectsToScreenShader);

        // External OES textures allow only linear or nearest filtering and clamp-to-edge wrapping,
        // which is what is set here.
        GLES20.glGenTextures(1, Shaders.previewSurfaceHandle, 0);
        if(Shaders.previewSurfaceHandle[0] != 0){
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, Shaders.previewSurfaceHandle[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Single-buffer mode: updateTexImage then releaseTexImage latches and frees the first
            // buffer, and the listener raises getFrame for each new frame.
            if(Commons.galaxyNoteEdition) {
            	previewImageSurface = new SurfaceTexture(Shaders.previewSurfaceHandle[0], true);
            	previewImageSurface.updateTexImage();
            	previewImageSurface.releaseTexImage();
            	getFrame = new AtomicBoolean(false);
            	previewImageSurface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            		
            		@Override
            		public void onFrameAvailable(SurfaceTexture stex) {
            			getFrame.set(true);
            		}
            	});
            } else {
            	// Default buffered mode; no listener is attached and getFrame is not assigned
            	// here.
            	previewImageSurface = new SurfaceTexture(Shaders.previewSurfaceHandle[0]);
            }
        }
        
        GLES20.glGenTextures(1, Shaders.previewTextureHandle, 0);
        if(Shaders.previewTextureHandle[0] != 0){
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Shaders.previewTextureHandle[0]);
            // Allocates empty storage at the frame size, with the float sizes truncated by the int
            // cast (639.9 becomes 639). Without mipmaps, the non-mipmap minification filter is
            // needed for the texture to be complete.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            // Clamp-to-edge wrapping lets non-power-of-two sizes such as 640x480 be sampled under
            // GLES 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        
        GLES20.glGenFramebuffers(1, previewFramebuffer, 0);
        if(previewFramebuffer[0] != 0){
            // After the attachment, framebuffer 0 is rebound so that drawing returns to the
            // default framebuffer until a caller binds this one.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previewFramebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, previewTextureHandle[0], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glGenTextures(1, Shaders.effectsTextureHandle, 0);
        if(Shaders.effectsTextureHandle[0] != 0){
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Shaders.effectsTextureHandle[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int)Commons.currentFrameWidth, (int)Commons.currentFrameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        GLES20.glGenFramebuffers(1, effectsFramebuffer, 0);
        if(effectsFramebuffer[0] != 0){
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, effectsFramebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, effectsTextureHandle[0], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        
        // load custom textures after shader setup
        Effects.loadCustomTextures();
    }

    /**
     * Returns the shader handle even when compilation fails. On failure it posts a Runnable to the
     * main activity's UI thread that throws a RuntimeException naming shaderName, so the error
     * surfaces on that thread while this method returns normally.
     */
    public static int loadShader(int type, String shaderCode, final String shaderName){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
        	Commons.mainActivity.runOnUiThread(new Runnable() {
        		
        		@Override
        		public void run() {
            		throw new RuntimeException("Shader didn't compile: \n\n" + shaderName);
        		}
        	});
        }
        return shader;
    }
}
