/*
 * Builds the shader sources for a film-damage look (shaking frame, colour tints, light leaks,
 * grain, canvas texture, vignette, dark border) and feeds them parameters through OpenGL ES 2.0.
 * initiateEffects stores one vertex shader and four fragment shader variants as strings in Shaders
 * and resets every tunable parameter to a neutral value. loadCustomTextures uploads a noise image
 * and a canvas image as GL textures. setUniforms is then called with a linked program to push the
 * public static parameters, fresh random values and the changing jitter and leak state into it.
 * All state lives in static fields shared across calls, and the two GL methods need a current GL
 * context on the calling thread.
 */
package com.velnoto.vintage8mmvideocamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnoto.common.Commons;
import com.velnoto.common.Shaders;

import java.util.Random;

/**
 * Never instantiated by the shown code; everything is static, so one set of parameters and one
 * jitter and leak state is shared by whatever renders with these shaders.
 */
public class Effects
{
    /**
     * Uniform locations, queried again from the program on every setUniforms call and only kept
     * here between statements; a name the program does not declare gives -1, which glUniform*
     * calls silently ignore.
     */
    private static int contrastHandle;
    private static int desaturationHandle;
    /**
     * In the shaders brightness is offset each frame by plus or minus random/10. Random 0.7 adds
     * 0.07 and random 0.3 subtracts 0.03, so the neutral 1.0 still flickers between about 0.95 and
     * 1.1.
     */
    private static int brightnessHandle;
    /**
     * Shader tint math: each channel gains shadow*(1-luma)^3, so luma 0.2 gives 0.512*shadow. A
     * highs value instead subtracts highs*luma from the other two channels, so it raises its own
     * channel relative to them in bright areas.
     */
    private static int redShadowHandle;
    private static int redHighsHandle;
    private static int greenShadowHandle;
    private static int greenHighsHandle;
    private static int blueShadowHandle;
    private static int blueHighsHandle;
    /**
     * The shaders subtract vignette*(1+40*randomSine) times the cube of the distance from centre
     * on each axis. At a frame edge that cube is 0.125, so vignette 1 with randomSine 0.002
     * removes about 0.135 per axis; worn adds the same cubes without the randomSine factor.
     */
    private static int vignetteHandle;
    private static int wornHandle;
    /**
     * Receives activeLeak, not leak. The shader's leak strength is max(0, 0.6-|x-randomLeakX|),
     * minus 0.1*|y-randomLeakY|, times leak. At the leak centre with leak 0.5 that is 0.3, which
     * adds 0.3*(4+randomLeakX) to red and 0.3*(2-randomLeakX) to green, and raises the saturation
     * weight by 0.9.
     */
    private static int leakHandle;
    /**
     * With grain at 0.1 or more, frames where random is 0.8 or more divide the colour by noise+1
     * (never by less than 1, so it only darkens). Every such frame also adds the noise texture's
     * alpha/17, at most about 0.06.
     */
    private static int grainHandle;
    /**
     * A screen value above 0.1 replaces each pixel by 80% of itself plus 20% of the canvas
     * texture; at or below 0.1 the canvas is ignored.
     */
    private static int screenHandle;
    private static int randomHandle;
    private static int random2Handle;
    /**
     * Location of the randomSine uniform, which receives sineWave and drives both the coordinate
     * jitter and the vignette boost.
     */
    private static int sineHandle;
    /**
     * Width and height feed spacing=(1-h/w)/2, which pushes x outward before the side vignette and
     * the border mask in the non-fs variants. For 1920x1080 spacing is 0.21875, so x=0.8 becomes
     * 1.01875, is clamped to 1, and the side term is already at its 0.125 maximum. A width of 0
     * divides by zero in the shader.
     */
    private static int imageWidthHandle;
    private static int imageHeightHandle;
    private static int randomLeakXHandle;
    private static int randomLeakYHandle;
    /**
     * Sampler locations; each is given a fixed texture unit index (1 or 2), not a texture name.
     */
    private static int noiseImageHandle;
    private static int canvasImageHandle;
    /**
     * Effect strengths read by setUniforms on each call. The defaults (1 for contrast,
     * desaturation and brightness, 0 for the rest) make the grading stages neutral, apart from the
     * random brightness flicker. In the shaders desaturation and contrast are mix weights: 0 gives
     * grey luminance or flat 0.5 grey. activeLeak is not a setting but the decaying copy of leak
     * that is actually uploaded.
     */
    public static float contrast = 1.0f, desaturation = 1.0f, brightness = 1.0f, redShadow = 0.0f, redHighs = 0.0f, greenShadow = 0.0f, greenHighs = 0.0f, blueShadow = 0.0f, blueHighs = 0.0f, vignette = 0.0f, worn = 0.0f, leak = 0.0f, activeLeak = 0.0f, grain = 0.0f, screen = 0.0f;
    /**
     * One-element arrays because glGenTextures writes into an int array. A value of 0 after
     * generation means no name was produced, and loadCustomTextures then skips the upload.
     */
    public static int[] noiseTextureHandle = new int[1];
    public static int[] canvasTextureHandle = new int[1];
    /**
     * Animation state carried between calls. randX and randY are the leak centre in texture
     * coordinates, randTwo fixes the leak's drift direction, time is the oscillating phase,
     * sineWave is derived from it, and random and random2 are this call's values also sent to the
     * shader.
     */
    public static float randX, randY, fullscreen, randTwo, sineWave, time = 0.0f, random, random2;
    public static Bitmap noiseBitmap, canvasBitmap;
    /**
     * Direction flag for time: false while time rises, true while it falls.
     */
    public static boolean sineSwitch = false;
    
    /**
     * Must run before the Shaders strings are compiled, since it is what assigns them. Calling it
     * again also resets every effect parameter to its neutral default, discarding current
     * settings. It makes no GL calls.
     */
    public static void initiateEffects()
    {
        // Passes the texture coordinate through unchanged. The position is computed as vPosition *
        // uMVPMatrix, which in GLSL treats the vector as a row, so the matrix supplied must be
        // laid out for that order.
        Shaders.effectsVertex = "uniform  mat4 uMVPMatrix;"+
                        "attribute  vec4 vPosition;"+
                        "attribute  vec2 vTexCoords;"+
                        "varying  vec2 fTexCoords;"+
                        "void main() {"+
                        "gl_Position = vPosition * uMVPMatrix;"+
                        "fTexCoords = vTexCoords;"+
                        "}";
        
        // Per pixel: jitter the lookup coordinate by randomSine/2, with the sign chosen by random
        // and random2, then tint, leak, brightness, saturation, contrast, grain, canvas, vignette
        // and a border mask. The mask scales everything by at most 0.9: at the centre the product
        // is min(1,5)=1, minus 0.1 gives 0.9. At distance 0.5 from the centre, 0.5^6*66≈1.03, so
        // the product is 0, is clamped to 0.1 and gives 0.1-0.1=0, a black edge.
        Shaders.effectsFragment =   "#version 100\n"+    
                        "precision mediump float;"+                 
                        "uniform float imageWidth;"+
                        "uniform float imageHeight;"+
                        "varying vec2 fTexCoords;"+    
                        "uniform  float contrast;"+
                        "uniform  float brightness;"+
                        "uniform  float desaturation;"+
                        "uniform  float redShadow;"+
                        "uniform  float redHighs;"+
                        "uniform  float greenShadow;"+
                        "uniform  float greenHighs;"+
                        "uniform  float blueShadow;"+
                        "uniform  float blueHighs;"+
                        "uniform  float vignette;"+
                        "uniform  float worn;"+
                        "uniform  float leak;"+
                        "uniform  float grain;"+
                        "uniform  float screen;"+
                        "uniform  float randomSine;"+
                        "uniform  float randomLeakX;"+
                        "uniform  float randomLeakY;"+
                        "uniform  float random;"+
                        "uniform  float random2;"+
                        "uniform  sampler2D previewTexture;"+
                        "uniform  sampler2D noiseTexture;"+
                        "uniform  sampler2D canvasTexture;"+

                        "void main()"+
                        "{"+
                            "vec3 centralPixel; float intensity;"+


                                "vec2 modTexCoords = fTexCoords;"                  +
                                "float random_const = (randomSine / 2.0);"          +
                                "modTexCoords.x += random_const * step(0.5, random);"+
                                "modTexCoords.x -= random_const * step(random, 0.5);"+
                                "modTexCoords.y += random_const * step(random2, 0.5);"+
                                "modTexCoords.y -= random_const * step(0.5, random2); "+
                                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;"+
                                "centralPixel = texture2D(previewTexture, modTexCoords).xyz;"+
                                "intensity = min(1.0, (0.2126*centralPixel.x) + (0.7152*centralPixel.y) + (0.0722*centralPixel.z)); "+
                                "float blue_intensity = (blueHighs * intensity);"+
                                "float red_intensity = (redHighs * intensity);"+
                                "float green_intensity = (greenHighs * intensity);"+
                                "centralPixel.x -= blue_intensity + green_intensity;"+
                                "centralPixel.y -= blue_intensity + red_intensity;"+
                                "centralPixel.z -= green_intensity  + red_intensity;"+
                                "float pow_three = pow((1.0-intensity), 3.0);"+
                                "centralPixel.x += pow_three * redShadow; "+
                                "centralPixel.y += pow_three * greenShadow; "+
                                "centralPixel.z += pow_three * blueShadow;  "+
                                "float leakAmount = abs(fTexCoords.x - randomLeakX);"+
                                "leakAmount = max(0.0, (0.6 - leakAmount));"+
                                "leakAmount = max(0.0, leakAmount - abs(modTexCoords.y - randomLeakY) * 0.1);"+
                                "leakAmount = leakAmount * leak;"+
                                "centralPixel.r += leakAmount * (4.0 + randomLeakX);"+
                                "centralPixel.g += leakAmount * (2.0 - randomLeakX); "+
                                "vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);  "+
                                "vec3 brtColor = centralPixel * (brightness + (mix(-1.0, 1.0, step(0.5, random)) * (random/10.0)));  "+
                                "vec3 intensity2 = vec3(dot(brtColor, LumCoeff));  "+
                                "vec3 satColor = mix(intensity2, brtColor, desaturation + leakAmount*3.0); "+
                                "centralPixel = mix(vec3(0.5), satColor, contrast);"+
                                "vec3 noise = vec3(0.0);"+
                                "noise += step(0.5, random) * texture2D(noiseTexture, modTexCoords / (2.5 - random*2.0)).xyz; "+
                                "noise += step(random, 0.5) * texture2D(noiseTexture, vec2((1.0-modTexCoords.x) / (2.5 - random*2.0), modTexCoords.y / (2.5 - random*2.0))).xyz; "+
                                "centralPixel /= max(vec3(1.0), (noise + 1.0) * step(0.1, grain) * step(0.8, random));"+
                                "centralPixel += step(0.1, grain) * (texture2D(noiseTexture, fTexCoords + vec2(random, random2)).a / 17.0);"+
                                "vec3 mixedPixel = (0.8 * centralPixel) + (0.2 * texture2D(canvasTexture, modTexCoords).xyz);"+
                                "centralPixel = mix(mixedPixel, centralPixel, step(screen, 0.1)); "+
                                "float sides = pow(abs(max(0.0, min(1.0, modTexCoords.x + (spacing * mix(-1.0, 1.0, step(0.5, modTexCoords.x))) )) - 0.5), 3.0); "+
                                "float tops =  pow(abs(modTexCoords.y - 0.5), 3.0);"+
                                "centralPixel -= (sides * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel -= (tops * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel += sides * worn;"+
                                "centralPixel += tops * worn; "+
                                "float distX = abs(min(1.0, modTexCoords.x+ (spacing * mix(-1.0, 1.0, step(0.5, modTexCoords.x))) ) - 0.5) + randomSine; "+
                                "float distY = abs(modTexCoords.y - 0.5) + randomSine; "+
                                "float xD = pow(distX, 6.0) * 66.0; "+
                                "float yD = pow(distY, 6.0) * 66.0;"+
                                "centralPixel *= clamp(min(1.0, (max(0.0,(1.0-xD)) * max(0.0,(1.0-yD)) * 5.0)), 0.1, 1.0) - 0.1;"+
                                "gl_FragColor.xyz = centralPixel;"+
                                "gl_FragColor.w = 1.0;"+
                        "}";
                        
        // Same pipeline at highp precision, with two differences. The side vignette reads the
        // unjittered fTexCoords.x, and the border mask uses fTexCoords without adding randomSine
        // to the distances. As a result the black border stays fixed while the image shakes inside
        // it.
        Shaders.highEffectsFragment = "#version 100\n"+
                        "precision highp float; "+
                        "uniform float imageWidth;"+
                        "uniform float imageHeight;"+
                        "varying vec2 fTexCoords;"+
                        "uniform  float contrast;"+
                        "uniform  float brightness;"+
                        "uniform  float desaturation;"+
                        "uniform  float redShadow;"+
                        "uniform  float redHighs;"+
                        "uniform  float greenShadow;"+
                        "uniform  float greenHighs;"+
                        "uniform  float blueShadow;"+
                        "uniform  float blueHighs;"+
                        "uniform  float vignette;"+
                        "uniform  float worn;"+
                        "uniform  float leak;"+
                        "uniform  float grain;"+
                        "uniform  float screen;"+
                        "uniform  float randomSine;"+
                        "uniform  float randomLeakX;"+
                        "uniform  float randomLeakY;"+
                        "uniform  float random;"+
                        "uniform  float random2;"+
                        "uniform  sampler2D previewTexture;"+
                        "uniform  sampler2D noiseTexture;"+
                        "uniform  sampler2D canvasTexture;"+

                        "void main()"+
                        "{"+
                            "vec3 centralPixel; float intensity;"+


                                "vec2 modTexCoords = fTexCoords;"                  +
                                "float random_const = (randomSine / 2.0);"          +
                                "modTexCoords.x += random_const * step(0.5, random);"+
                                "modTexCoords.x -= random_const * step(random, 0.5);"+
                                "modTexCoords.y += random_const * step(random2, 0.5);"+
                                "modTexCoords.y -= random_const * step(0.5, random2);"+
                                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;"+
                                "centralPixel = texture2D(previewTexture, modTexCoords).xyz;"+
                                "intensity = min(1.0, (0.2126*centralPixel.x) + (0.7152*centralPixel.y) + (0.0722*centralPixel.z)); "+
                                "float blue_intensity = (blueHighs * intensity);"+
                                "float red_intensity = (redHighs * intensity);"+
                                "float green_intensity = (greenHighs * intensity);"+
                                "centralPixel.x -= blue_intensity + green_intensity;"+
                                "centralPixel.y -= blue_intensity + red_intensity;"+
                                "centralPixel.z -= green_intensity  + red_intensity;"+
                                "float pow_three = pow((1.0-intensity), 3.0);"+
                                "centralPixel.x += pow_three * redShadow; "+
                                "centralPixel.y += pow_three * greenShadow; "+
                                "centralPixel.z += pow_three * blueShadow;  "+
                                "float leakAmount = abs(fTexCoords.x - randomLeakX);"+
                                "leakAmount = max(0.0, (0.6 - leakAmount));"+
                                "leakAmount = max(0.0, leakAmount - abs(modTexCoords.y - randomLeakY) * 0.1);"+
                                "leakAmount = leakAmount * leak;"+
                                "centralPixel.r += leakAmount * (4.0 + randomLeakX);"+
                                "centralPixel.g += leakAmount * (2.0 - randomLeakX); "+
                                "vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);  "+
                                "vec3 brtColor = centralPixel * (brightness + (mix(-1.0, 1.0, step(0.5, random)) * (random/10.0)));  "+
                                "vec3 intensity2 = vec3(dot(brtColor, LumCoeff));  "+
                                "vec3 satColor = mix(intensity2, brtColor, desaturation + leakAmount*3.0); "+
                                "centralPixel = mix(vec3(0.5), satColor, contrast); "+
                                "vec3 noise = vec3(0.0);"+
                                "noise += step(0.5, random) * texture2D(noiseTexture, modTexCoords / (2.5 - random*2.0)).xyz; "+
                                "noise += step(random, 0.5) * texture2D(noiseTexture, vec2((1.0-modTexCoords.x) / (2.5 - random*2.0), modTexCoords.y / (2.5 - random*2.0))).xyz; "+
                                "centralPixel /= max(vec3(1.0), (noise + 1.0) * step(0.1, grain) * step(0.8, random));"+
                                "centralPixel += step(0.1, grain) * (texture2D(noiseTexture, fTexCoords + vec2(random, random2)).a / 17.0);"+
                                "vec3 mixedPixel = (0.8 * centralPixel) + (0.2 * texture2D(canvasTexture, modTexCoords).xyz);"+
                                "centralPixel = mix(mixedPixel, centralPixel, step(screen, 0.1)); "+
                                "float sides = pow(abs(max(0.0, min(1.0, fTexCoords.x + (spacing * mix(-1.0, 1.0, step(0.5, modTexCoords.x))) )) - 0.5), 3.0); "+
                                "float tops =  pow(abs(modTexCoords.y - 0.5), 3.0);"+
                                "centralPixel -= (sides * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel -= (tops * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel += sides * worn;"+
                                "centralPixel += tops * worn; "+
                                "float distX = abs(min(1.0, fTexCoords.x+ (spacing * mix(-1.0, 1.0, step(0.5, fTexCoords.x))) ) - 0.5); "+
                                "float distY = abs(fTexCoords.y - 0.5); "+
                                "float xD = pow(distX, 6.0) * 66.0; "+
                                "float yD = pow(distY, 6.0) * 66.0;"+
                                "centralPixel *= clamp(min(1.0, (max(0.0,(1.0-xD)) * max(0.0,(1.0-yD)) * 5.0)), 0.1, 1.0) - 0.1;"+
                                "gl_FragColor.xyz = centralPixel;"+
                                "gl_FragColor.w = 1.0;"+
                        "}";
        
        // Same colour, grain, canvas and vignette stages as the mediump variant, except that the
        // side term uses the jittered x directly with no aspect spacing. There is no border mask,
        // so output is not capped at 0.9 and edges are not blacked out.
        Shaders.fsEffectsFragment = "#version 100\n"+    
                        "precision mediump float;"+                 
                        "uniform float imageWidth;"+
                        "uniform float imageHeight;"+
                        "varying vec2 fTexCoords;"+    
                        "uniform  float contrast;"+
                        "uniform  float brightness;"+
                        "uniform  float desaturation;"+
                        "uniform  float redShadow;"+
                        "uniform  float redHighs;"+
                        "uniform  float greenShadow;"+
                        "uniform  float greenHighs;"+
                        "uniform  float blueShadow;"+
                        "uniform  float blueHighs;"+
                        "uniform  float vignette;"+
                        "uniform  float worn;"+
                        "uniform  float leak;"+
                        "uniform  float grain;"+
                        "uniform  float screen;"+
                        "uniform  float randomSine;"+
                        "uniform  float randomLeakX;"+
                        "uniform  float randomLeakY;"+
                        "uniform  float random;"+
                        "uniform  float random2;"+
                        "uniform  sampler2D previewTexture;"+
                        "uniform  sampler2D noiseTexture;"+
                        "uniform  sampler2D canvasTexture;"+

                        "void main()"+
                        "{"+
                            "vec3 centralPixel; float intensity;"+


                                "vec2 modTexCoords = fTexCoords;"                  +
                                "float random_const = (randomSine / 2.0);"          +
                                "modTexCoords.x += random_const * step(0.5, random);"+
                                "modTexCoords.x -= random_const * step(random, 0.5);"+
                                "modTexCoords.y += random_const * step(random2, 0.5);"+
                                "modTexCoords.y -= random_const * step(0.5, random2); "+
                                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;"+
                                "centralPixel = texture2D(previewTexture, modTexCoords).xyz;"+
                                "intensity = min(1.0, (0.2126*centralPixel.x) + (0.7152*centralPixel.y) + (0.0722*centralPixel.z)); "+
                                "float blue_intensity = (blueHighs * intensity);"+
                                "float red_intensity = (redHighs * intensity);"+
                                "float green_intensity = (greenHighs * intensity);"+
                                "centralPixel.x -= blue_intensity + green_intensity;"+
                                "centralPixel.y -= blue_intensity + red_intensity;"+
                                "centralPixel.z -= green_intensity  + red_intensity;"+
                                "float pow_three = pow((1.0-intensity), 3.0);"+
                                "centralPixel.x += pow_three * redShadow; "+
                                "centralPixel.y += pow_three * greenShadow; "+
                                "centralPixel.z += pow_three * blueShadow;  "+
                                "float leakAmount = abs(fTexCoords.x - randomLeakX);"+
                                "leakAmount = max(0.0, (0.6 - leakAmount));"+
                                "leakAmount = max(0.0, leakAmount - abs(modTexCoords.y - randomLeakY) * 0.1);"+
                                "leakAmount = leakAmount * leak;"+
                                "centralPixel.r += leakAmount * (4.0 + randomLeakX);"+
                                "centralPixel.g += leakAmount * (2.0 - randomLeakX); "+
                                "vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);  "+
                                "vec3 brtColor = centralPixel * (brightness + (mix(-1.0, 1.0, step(0.5, random)) * (random/10.0)));  "+
                                "vec3 intensity2 = vec3(dot(brtColor, LumCoeff));  "+
                                "vec3 satColor = mix(intensity2, brtColor, desaturation + leakAmount*3.0); "+
                                "centralPixel = mix(vec3(0.5), satColor, contrast);"+
                                "vec3 noise = vec3(0.0);"+
                                "noise += step(0.5, random) * texture2D(noiseTexture, modTexCoords / (2.5 - random*2.0)).xyz; "+
                                "noise += step(random, 0.5) * texture2D(noiseTexture, vec2((1.0-modTexCoords.x) / (2.5 - random*2.0), modTexCoords.y / (2.5 - random*2.0))).xyz; "+
                                "centralPixel /= max(vec3(1.0), (noise + 1.0) * step(0.1, grain) * step(0.8, random));"+
                                "centralPixel += step(0.1, grain) * (texture2D(noiseTexture, fTexCoords + vec2(random, random2)).a / 17.0);"+
                                "vec3 mixedPixel = (0.8 * centralPixel) + (0.2 * texture2D(canvasTexture, modTexCoords).xyz);"+
                                "centralPixel = mix(mixedPixel, centralPixel, step(screen, 0.1)); "+
                                "float sides = pow(abs(modTexCoords.x - 0.5), 3.0); "+
                                "float tops =  pow(abs(modTexCoords.y - 0.5), 3.0);"+
                                "centralPixel -= (sides * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel -= (tops * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel += sides * worn;"+
                                "centralPixel += tops * worn;"+
                                "gl_FragColor.xyz = centralPixel;"+
                                "gl_FragColor.w = 1.0;"+
                        "}";
                        
        // A highp copy of the fs variant; its body matches that shader statement for statement.
        Shaders.fsHighEffectsFragment = "#version 100\n"+
                        "precision highp float; "+
                        "uniform float imageWidth;"+
                        "uniform float imageHeight;"+
                        "varying vec2 fTexCoords;"+
                        "uniform  float contrast;"+
                        "uniform  float brightness;"+
                        "uniform  float desaturation;"+
                        "uniform  float redShadow;"+
                        "uniform  float redHighs;"+
                        "uniform  float greenShadow;"+
                        "uniform  float greenHighs;"+
                        "uniform  float blueShadow;"+
                        "uniform  float blueHighs;"+
                        "uniform  float vignette;"+
                        "uniform  float worn;"+
                        "uniform  float leak;"+
                        "uniform  float grain;"+
                        "uniform  float screen;"+
                        "uniform  float randomSine;"+
                        "uniform  float randomLeakX;"+
                        "uniform  float randomLeakY;"+
                        "uniform  float random;"+
                        "uniform  float random2;"+
                        "uniform  sampler2D previewTexture;"+
                        "uniform  sampler2D noiseTexture;"+
                        "uniform  sampler2D canvasTexture;"+

                        "void main()"+
                        "{"+
                            "vec3 centralPixel; float intensity;"+


                                "vec2 modTexCoords = fTexCoords;"                  +
                                "float random_const = (randomSine / 2.0);"          +
                                "modTexCoords.x += random_const * step(0.5, random);"+
                                "modTexCoords.x -= random_const * step(random, 0.5);"+
                                "modTexCoords.y += random_const * step(random2, 0.5);"+
                                "modTexCoords.y -= random_const * step(0.5, random2);"+
                                "float spacing = (1.0 - (imageHeight / imageWidth)) / 2.0;"+
                                "centralPixel = texture2D(previewTexture, modTexCoords).xyz;"+
                                "intensity = min(1.0, (0.2126*centralPixel.x) + (0.7152*centralPixel.y) + (0.0722*centralPixel.z)); "+
                                "float blue_intensity = (blueHighs * intensity);"+
                                "float red_intensity = (redHighs * intensity);"+
                                "float green_intensity = (greenHighs * intensity);"+
                                "centralPixel.x -= blue_intensity + green_intensity;"+
                                "centralPixel.y -= blue_intensity + red_intensity;"+
                                "centralPixel.z -= green_intensity  + red_intensity;"+
                                "float pow_three = pow((1.0-intensity), 3.0);"+
                                "centralPixel.x += pow_three * redShadow; "+
                                "centralPixel.y += pow_three * greenShadow; "+
                                "centralPixel.z += pow_three * blueShadow;  "+
                                "float leakAmount = abs(fTexCoords.x - randomLeakX);"+
                                "leakAmount = max(0.0, (0.6 - leakAmount));"+
                                "leakAmount = max(0.0, leakAmount - abs(modTexCoords.y - randomLeakY) * 0.1);"+
                                "leakAmount = leakAmount * leak;"+
                                "centralPixel.r += leakAmount * (4.0 + randomLeakX);"+
                                "centralPixel.g += leakAmount * (2.0 - randomLeakX); "+
                                "vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);  "+
                                "vec3 brtColor = centralPixel * (brightness + (mix(-1.0, 1.0, step(0.5, random)) * (random/10.0)));  "+
                                "vec3 intensity2 = vec3(dot(brtColor, LumCoeff));  "+
                                "vec3 satColor = mix(intensity2, brtColor, desaturation + leakAmount*3.0); "+
                                "centralPixel = mix(vec3(0.5), satColor, contrast); "+
                                "vec3 noise = vec3(0.0);"+
                                "noise += step(0.5, random) * texture2D(noiseTexture, modTexCoords / (2.5 - random*2.0)).xyz; "+
                                "noise += step(random, 0.5) * texture2D(noiseTexture, vec2((1.0-modTexCoords.x) / (2.5 - random*2.0), modTexCoords.y / (2.5 - random*2.0))).xyz; "+
                                "centralPixel /= max(vec3(1.0), (noise + 1.0) * step(0.1, grain) * step(0.8, random));"+
                                "centralPixel += step(0.1, grain) * (texture2D(noiseTexture, fTexCoords + vec2(random, random2)).a / 17.0);"+
                                "vec3 mixedPixel = (0.8 * centralPixel) + (0.2 * texture2D(canvasTexture, modTexCoords).xyz);"+
                                "centralPixel = mix(mixedPixel, centralPixel, step(screen, 0.1)); "+
                                "float sides = pow(abs(modTexCoords.x - 0.5), 3.0); "+
                                "float tops =  pow(abs(modTexCoords.y - 0.5), 3.0);"+
                                "centralPixel -= (sides * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel -= (tops * (1.0 + randomSine * 40.0)) * (vignette);"+
                                "centralPixel += sides * worn;"+
                                "centralPixel += tops * worn;"+
                                "gl_FragColor.xyz = centralPixel;"+
                                "gl_FragColor.w = 1.0;"+
                        "}";
        
        // These repeat the field initialisers so that a later call restores the neutral state too.
        contrast = 1.0f;
        desaturation = 1.0f;
        brightness = 1.0f;
        redShadow = 0.0f;
        redHighs = 0.0f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.0f;
        blueHighs = 0.0f;
        vignette = 0.0f;
        worn = 0.0f;
        leak = 0.0f;
        // Clearing activeLeak also ends any leak in progress, since setUniforms uploads this value
        // rather than leak.
        activeLeak = 0.0f;
        grain = 0.0f;
        screen = 0.0f;
    }
    
    /**
     * Needs a current GL context, because it generates texture names and uploads pixels. The last
     * successful upload leaves its texture bound on whichever unit is active.
     */
    public static void loadCustomTextures()
    {
        // Decoded with default options and kept in noiseBitmap; the noise texture itself comes
        // from the separate decode below, which is recycled.
        noiseBitmap = BitmapFactory.decodeResource(Commons.mainActivity.getResources(), R.raw.noise);
        GLES20.glGenTextures(1, noiseTextureHandle, 0);
        
        Bitmap bitmap;
        
        // glGenTextures produces 0 only when no name was made. The upload is then skipped, and
        // setUniforms would bind texture 0 in its place.
        if(noiseTextureHandle[0] != 0)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled=false keeps the resource's own pixel dimensions instead of density-scaling
            // them.
            options.inScaled = false;
            
            bitmap = BitmapFactory.decodeResource(Commons.mainActivity.getResources(), R.raw.noise, options);
            
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noiseTextureHandle[0]);
            
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Linear filtering without mipmaps. The min filter must not be a mipmap mode, because
            // only level 0 is uploaded and the texture would otherwise be incomplete. Wrap mode
            // stays at the GL default, repeat, which decides what the shaders get when they sample
            // at fTexCoords + (random, random2) beyond 1.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Uploads level 0, with GLUtils taking format and type from the bitmap's config. The
            // pixels are copied into GL, so the bitmap can be recycled straight after.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            
            bitmap.recycle();
        }
        
        // Same sequence for the canvas image, which the shaders use only when screen is above 0.1.
        GLES20.glGenTextures(1, canvasTextureHandle, 0);
        
        if(canvasTextureHandle[0] != 0)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            
            bitmap = BitmapFactory.decodeResource(Commons.mainActivity.getResources(), R.raw.oldcanvas, options);
            
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, canvasTextureHandle[0]);
            
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            
            bitmap.recycle();
        }
    }
    
    /**
     * currentShader must be the program in use (glUseProgram), because glUniform* writes into the
     * current program; locations are looked up by name on every call. Each call also advances the
     * animation by one step (new random values, one time step, leak drift and decay), so calling
     * it twice per frame doubles the shake and leak speed. It returns with GL_TEXTURE2 as the
     * active unit.
     */
    public static void setUniforms(int currentShader)
    {
        imageWidthHandle = GLES20.glGetUniformLocation(currentShader, "imageWidth");
        imageHeightHandle = GLES20.glGetUniformLocation(currentShader, "imageHeight");
        
        // Frame size is sent as floats for the shader's spacing computation.
        GLES20.glUniform1f(imageWidthHandle, Commons.currentFrameWidth);
        GLES20.glUniform1f(imageHeightHandle, Commons.currentFrameHeight);
        
        contrastHandle = GLES20.glGetUniformLocation(currentShader, "contrast");
        GLES20.glUniform1f(contrastHandle, contrast);
        
        desaturationHandle = GLES20.glGetUniformLocation(currentShader, "desaturation");
        GLES20.glUniform1f(desaturationHandle, desaturation);
        
        brightnessHandle = GLES20.glGetUniformLocation(currentShader, "brightness");
        GLES20.glUniform1f(brightnessHandle, brightness);
        
        vignetteHandle = GLES20.glGetUniformLocation(currentShader, "vignette");
        GLES20.glUniform1f(vignetteHandle, vignette);
        
        wornHandle = GLES20.glGetUniformLocation(currentShader, "worn");
        GLES20.glUniform1f(wornHandle, worn);
        
        grainHandle = GLES20.glGetUniformLocation(currentShader, "grain");
        GLES20.glUniform1f(grainHandle, grain);
        
        screenHandle = GLES20.glGetUniformLocation(currentShader, "screen");
        GLES20.glUniform1f(screenHandle, screen);
        
        // A new Random on each call. random and random2 are uniform in [0,1); both go to the
        // shader, and random also drives the leak trigger below.
        Random rand = new Random();
        random = rand.nextFloat();
        random2 = rand.nextFloat();
        
        randomHandle = GLES20.glGetUniformLocation(currentShader, "random");
        GLES20.glUniform1f(randomHandle, random);
        
        random2Handle = GLES20.glGetUniformLocation(currentShader, "random2");
        GLES20.glUniform1f(random2Handle, random2);
        
        // time walks between about 0.001 and 0.04 in 0.001 steps. It rises until it passes 0.04,
        // then falls until it drops below 0.001, so a full cycle takes roughly 80 calls.
        if(sineSwitch)
        {
            time -= 0.001f;
            
            if(time < 0.001f)
                sineSwitch = !sineSwitch;
        }
        
        else
        {
            time += 0.001f;
            
            if(time > 0.04f)
                sineSwitch = !sineSwitch;
        }
        
        // For such small arguments sin(a) is about a. nextFloat()/5 is below 0.2 and time is at
        // most about 0.041, so sineWave stays within about 0 to 0.0082. For example 0.5/5*0.02
        // gives 0.002, which shifts texture lookups by 0.001 and multiplies the vignette by 1.08.
        sineWave = (float)Math.sin(rand.nextFloat()/5.0f * time);
        sineHandle = GLES20.glGetUniformLocation(currentShader, "randomSine");
        GLES20.glUniform1f(sineHandle, sineWave);
        
        // random above 0.98 happens on about 2% of calls. Only then can a new leak start, and only
        // if the previous one has faded below 0.01.
        if(random > 0.98f)
        {
            if(activeLeak < 0.01)
            {
                // A new leak gets a random centre, and randTwo fixes its drift direction for the
                // whole life of the leak.
                randX = rand.nextFloat();
                randY = rand.nextFloat();
                randTwo = rand.nextFloat();
                
                // The leak starts at the current leak setting, so with leak at 0 a trigger
                // produces no visible leak.
                activeLeak = leak;
                
                randomLeakXHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakX");
                GLES20.glUniform1f(randomLeakXHandle, randX);
                
                randomLeakYHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakY");
                GLES20.glUniform1f(randomLeakYHandle, randY);
                
                leakHandle = GLES20.glGetUniformLocation(currentShader, "leak");
                GLES20.glUniform1f(leakHandle, activeLeak);
            }
            
            else
            {
                // Same drift and decay as the outer else branch: when random exceeds 0.98 while a
                // leak is still active, that leak simply continues.
                if(randTwo > 0.5f)
                    randX += 0.01f;
                
                else
                    randX -= 0.01f;
                
                // A decay of 0.02 per call means leak 0.5 fades out in 25 calls. Decay stops once
                // activeLeak is 0 or below, so it can settle up to 0.02 under zero; the 0.01 test
                // above still counts that as faded.
                if(activeLeak > 0)
                    activeLeak -= 0.02f;
                
                randomLeakXHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakX");
                GLES20.glUniform1f(randomLeakXHandle, randX);
                
                randomLeakYHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakY");
                GLES20.glUniform1f(randomLeakYHandle, randY);
                
                leakHandle = GLES20.glGetUniformLocation(currentShader, "leak");
                GLES20.glUniform1f(leakHandle, activeLeak);
            }
        }
        
        else
        {
            // randX drifts by 0.01 per call even with no active leak, so over long idle stretches
            // it can move well outside 0 to 1; the next trigger replaces it.
            if(randTwo > 0.5f)
                randX += 0.01f;
                
            else
                randX -= 0.01f;
            
            // Same 0.02 decay as in the branch above, stopping at zero or slightly below.
            if(activeLeak > 0)
                activeLeak -= 0.02f;
            
            // The leak uniforms are sent on every path so that the shader sees this call's drifted
            // centre and decayed strength.
            randomLeakXHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakX");
            GLES20.glUniform1f(randomLeakXHandle, randX);
            
            randomLeakYHandle = GLES20.glGetUniformLocation(currentShader, "randomLeakY");
            GLES20.glUniform1f(randomLeakYHandle, randY);
            
            leakHandle = GLES20.glGetUniformLocation(currentShader, "leak");
            GLES20.glUniform1f(leakHandle, activeLeak);
        }
        
        // The tints have no per-call change and come straight from the public fields.
        redShadowHandle = GLES20.glGetUniformLocation(currentShader, "redShadow");
        GLES20.glUniform1f(redShadowHandle, redShadow);
        
        redHighsHandle = GLES20.glGetUniformLocation(currentShader, "redHighs");
        GLES20.glUniform1f(redHighsHandle, redHighs);
        
        greenShadowHandle = GLES20.glGetUniformLocation(currentShader, "greenShadow");
        GLES20.glUniform1f(greenShadowHandle, greenShadow);
        
        greenHighsHandle = GLES20.glGetUniformLocation(currentShader, "greenHighs");
        GLES20.glUniform1f(greenHighsHandle, greenHighs);
        
        blueShadowHandle = GLES20.glGetUniformLocation(currentShader, "blueShadow");
        GLES20.glUniform1f(blueShadowHandle, blueShadow);
        
        blueHighsHandle = GLES20.glGetUniformLocation(currentShader, "blueHighs");
        GLES20.glUniform1f(blueHighsHandle, blueHighs);
        
        // Noise goes on texture unit 1 and canvas on unit 2, leaving unit 0 for previewTexture,
        // which this method does not assign. Each sampler uniform receives the unit index, not the
        // texture name.
        noiseImageHandle = GLES20.glGetUniformLocation(currentShader, "noiseTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noiseTextureHandle[0]);
        GLES20.glUniform1i(noiseImageHandle, 1);
        
        canvasImageHandle = GLES20.glGetUniformLocation(currentShader, "canvasTexture");
        // GL_TEXTURE2 stays active after return, so any later bind done without calling
        // glActiveTexture lands on unit 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, canvasTextureHandle[0]);
        GLES20.glUniform1i(canvasImageHandle, 2);
    }
}
