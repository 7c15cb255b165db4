/*
 * Wraps the EGL10 API to bring up an OpenGL ES 2 rendering target on a native window, present
 * frames and tear it down. eglInitialize walks through display, EGL initialization, config choice,
 * window surface, context and makeCurrent in that order, storing each handle in the fields.
 * eglSwapBuffers and eglTerminate then work on those same handles. SetDisplayDescFromConfig copies
 * the chosen config's attributes into a caller's int array. eglSwapBuffers relies on a successful
 * eglInitialize having run first.
 */
package com.zalsario.zsystem.jni;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class ZPlatformActivityGFX
{
    private static String TAG = "Z-System gfx";
    /**
     * These handles are set step by step by eglInitialize, so on an early failure the later ones
     * stay null. eglTerminate resets the display, surface and context to the EGL NO_ values.
     */
    private EGLConfig mConfig = null;
    private EGLContext mContext = null;
    private EGLDisplay mDisplay = null;
    private EGL10 mEGL = null;
    private EGLSurface mSurface = null;

    public ZPlatformActivityGFX()
    {
        // Fetches the EGL10 entry point once; every method goes through this instance.
        mEGL = (EGL10)EGLContext.getEGL();
    }

    /**
     * Writes 20 attributes of inConfig into outDisplayDesc at the fixed indices 0 to 19, so the
     * array must hold at least 20 ints. mDisplay must already be the display inConfig came from.
     * One scratch int is reused for every query.
     */
    void SetDisplayDescFromConfig(int[] outDisplayDesc, EGLConfig inConfig)
    {
        int[] intValue = new int[1];

        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_RED_SIZE, intValue);         outDisplayDesc[0] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_GREEN_SIZE, intValue);       outDisplayDesc[1] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_BLUE_SIZE, intValue);        outDisplayDesc[2] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_ALPHA_SIZE, intValue);       outDisplayDesc[3] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_DEPTH_SIZE, intValue);       outDisplayDesc[4] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_ALPHA_FORMAT, intValue);     outDisplayDesc[5] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_ALPHA_MASK_SIZE, intValue);  outDisplayDesc[6] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_STENCIL_SIZE, intValue);     outDisplayDesc[7] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_SAMPLES, intValue);          outDisplayDesc[8] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_SAMPLE_BUFFERS, intValue);   outDisplayDesc[9] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_BUFFER_SIZE, intValue);      outDisplayDesc[10] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_LEVEL, intValue);            outDisplayDesc[11] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_SURFACE_TYPE, intValue);     outDisplayDesc[12] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_LUMINANCE_SIZE, intValue);   outDisplayDesc[13] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_COLOR_BUFFER_TYPE, intValue);outDisplayDesc[14] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_CONFIG_CAVEAT, intValue);    outDisplayDesc[15] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_CONFIG_ID, intValue);        outDisplayDesc[16] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_MAX_PBUFFER_WIDTH, intValue);outDisplayDesc[17] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_MAX_PBUFFER_HEIGHT, intValue);outDisplayDesc[18] = intValue[0];
        mEGL.eglGetConfigAttrib(mDisplay, inConfig, EGL10.EGL_MAX_PBUFFER_PIXELS, intValue);outDisplayDesc[19] = intValue[0];
    }

    /**
     * Returns true only when every step succeeds, leaving the context current on the calling
     * thread. Each failure logs the EGL error and returns false, keeping the handles obtained so
     * far in the fields for eglTerminate. inConfigSpec is the attribute list handed to
     * eglChooseConfig, access_mode picks the colour format, and outDisplayDesc is written only
     * once a config matches.
     */
    public boolean eglInitialize(Object inNativeWindow, int[] inConfigSpec, int access_mode, int[] outDisplayDesc)
    {
        // Display
        Log.i(TAG,"eglInitialize() - Getting display");
        // Uses the default display; EGL_NO_DISPLAY here means no display is available, and nothing
        // else has been created yet.
        mDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        Log.i(TAG,"eglInitialize() - disp =" + mDisplay);
        if (mDisplay == EGL10.EGL_NO_DISPLAY)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Couldn't retrieve display! err=" + nError);
            return false;
        }

        // Initialize GL
        int[] version = new int[2];
        Log.i(TAG,"eglInitialize() - Initializing EGL");
        // Fills version with the EGL major and minor numbers logged below.
        if (mEGL.eglInitialize(mDisplay, version) != true)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2! err=" + nError);
            return false;
        }
        Log.i(TAG,"eglInitialize() - Major=" + version[0] + " Minor=" + version[1]);

        // Select config
        EGLConfig[] configs = new EGLConfig[60];
        // Shared out-parameter: it first receives the total config count, then eglChooseConfig
        // overwrites it with the number of matches.
        int[] num_config = new int[1];
        int[] intValue = new int[1];
        Log.i(TAG,"eglInitialize() - Getting config");
        // With a null array this call only counts the configs. Its count is not used afterwards,
        // so it only checks that querying works.
        if (mEGL.eglGetConfigs(mDisplay, null, 0, num_config) != true)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2 (eglGetConfig)! err=" + nError);
            return false;
        }
        Log.i(TAG,"eglInitialize() - Choosing config");
        // Matches are capped at configs.length, which is 60, so num_config[0] never exceeds the
        // array and the loop below stays in bounds.
        if (mEGL.eglChooseConfig(mDisplay, inConfigSpec, configs, configs.length, num_config) != true)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2 (eglChooseConfig)! err=" + nError);
            return false;
        }
        if (num_config[0] < 1)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2!, No matching configurations err=" + nError);
            return false;
        }

        int counter;
        int bestConfig = -1;
        // Scans matches in the order EGL returned them and stops at the first one that fits
        // access_mode, so earlier entries win even if later ones have more depth or samples.
        // Example: for matches [RGB565 A0, RGBA8888], access_mode 1 fails at index 0 and takes
        // index 1, giving bestConfig = 1; access_mode 0 takes index 0.
        for (counter = 0; counter < num_config[0]; counter++)
        {
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_RED_SIZE, intValue);
            int R = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_GREEN_SIZE, intValue);
            int G = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_BLUE_SIZE, intValue);
            int B = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_ALPHA_SIZE, intValue);
            int A = intValue[0];

            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_DEPTH_SIZE, intValue);
            int DEPTH = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_ALPHA_FORMAT, intValue);
            int AF = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_ALPHA_MASK_SIZE, intValue);
            int AMS = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_STENCIL_SIZE, intValue);
            int SS = intValue[0];

            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_SAMPLES, intValue);
            int MSAA1 = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_SAMPLE_BUFFERS, intValue);
            int MSAA2 = intValue[0];

            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_BUFFER_SIZE, intValue);
            int BS = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_LEVEL, intValue);
            int L = intValue[0];
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_SURFACE_TYPE, intValue);
            int ST = intValue[0];

            // Queried but not used further
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_LUMINANCE_SIZE, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_COLOR_BUFFER_TYPE, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_CONFIG_CAVEAT, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_CONFIG_ID, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_MAX_PBUFFER_WIDTH, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_MAX_PBUFFER_HEIGHT, intValue);
            mEGL.eglGetConfigAttrib(mDisplay, configs[counter], EGL10.EGL_MAX_PBUFFER_PIXELS, intValue);

            // Colour sizes are joined without separators, so an RGBA8888 config logs as 8888 and
            // RGB565 as 5650.
            Log.i(TAG,"eglInitialize() - config[" + counter  + "] = " + R + "" + G + "" + B + "" + A + " D:" + DEPTH +
                  " AF:" + AF  + " AMS:"  + AMS  + " SS:"  + SS  + " MSAA:" + MSAA1  + ":" + MSAA2 +
                  " BS:" + BS  + " L:"  + L  + " ST:"  + ST);

            // access modes 1 and 2 need an RGBA8888 config, all others take the first RGB565 one
            if (access_mode == 1 || access_mode == 2)
            {
                // Exact sizes are required, so an 8-8-8 config with no alpha is skipped in these
                // modes.
                if (R == 8 && G == 8 && B == 8 && A == 8)
                {
                    SetDisplayDescFromConfig(outDisplayDesc, configs[counter]);
                    bestConfig = counter;
                    break;
                }
            }
            else if (R == 5 && G == 6 && B == 5 && A == 0)
            {
                SetDisplayDescFromConfig(outDisplayDesc, configs[counter]);
                bestConfig = counter;
                break;
            }
        }
        // Reached when no match fits access_mode; outDisplayDesc is then left untouched and no
        // surface is created.
        if (bestConfig == -1)
        {
            Log.i(TAG,"eglInitialize() - " + "No matching config!");
            return false;
        }
        Log.i(TAG,"eglInitialize() - " + "MatchingConfigs=" + num_config[0]);
        // Both the surface and the context below are created from this same config.
        mConfig = configs[bestConfig];

        // Create a surface for OpenGL
        Log.i(TAG,"eglInitialize() - Creating display surface. NativeWindow=" + inNativeWindow.toString());
        // inNativeWindow must be non-null, since its toString is called in the log above. It is
        // passed as the window to render into, with no extra surface attributes.
        mSurface = mEGL.eglCreateWindowSurface(mDisplay, mConfig, inNativeWindow, null);
        if (mSurface == EGL10.EGL_NO_SURFACE)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to create surface in OpenGL ES2! err=" + nError);
            return false;
        }

        // Create a GL Context
        Log.i(TAG,"eglInitialize() - Creating context");
        // The attribute EGL_CONTEXT_CLIENT_VERSION is not in EGL10, so it is declared locally. The
        // pair below requests an OpenGL ES 2 context, and EGL_NONE ends the list.
        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int[] contextAttrs = new int[]
        {
            EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL10.EGL_NONE
        };
        // EGL_NO_CONTEXT as the third argument means textures and buffers are not shared with any
        // other context.
        mContext = mEGL.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
        if (mContext == EGL10.EGL_NO_CONTEXT)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to create context current in OpenGL ES2! err=" + nError);
            return false;
        }

        // Make context the current one
        Log.i(TAG,"eglInitialize() - Making context the current one");
        // Binds the surface for both drawing and reading to the calling thread; later GL calls
        // must come from this thread to reach this context.
        if (mEGL.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext) == false)
        {
            int nError = mEGL.eglGetError();
            Log.e(TAG,"eglInitialize() - Failed to make context current in OpenGL ES2! err=" + nError);
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no display was obtained. The context and surface are first released from
     * the calling thread, so they are freed at once. The context is destroyed before the surface,
     * then the display is terminated; the handles are reset so a second call does nothing. Always
     * returns true.
     */
    public boolean eglTerminate()
    {
        // The null test covers a call before eglInitialize or after it failed at eglGetDisplay.
        // The inner null tests skip a context or surface that was never created.
        if (mDisplay != EGL10.EGL_NO_DISPLAY && mDisplay != null)
        {
            mEGL.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (mContext != EGL10.EGL_NO_CONTEXT && mContext != null)
            {
                mEGL.eglDestroyContext(mDisplay, mContext);
            }
            if (mSurface != EGL10.EGL_NO_SURFACE && mSurface != null)
            {
                mEGL.eglDestroySurface(mDisplay, mSurface);
            }
            mEGL.eglTerminate(mDisplay);

            mDisplay = EGL10.EGL_NO_DISPLAY;
            mSurface = EGL10.EGL_NO_SURFACE;
            mContext = EGL10.EGL_NO_CONTEXT;
        }
        return true;
    }
    
    public boolean eglSwapBuffers()
    {
        // Presents the back buffer of the surface made in eglInitialize. On failure it returns
        // false with only a log line and does not read the EGL error.
        boolean result = mEGL.eglSwapBuffers(mDisplay, mSurface);
        if (!result)
        {
            Log.e(TAG,"eglSwapBuffers() - Failed");
            return false;
        }
        return true;
    }
}
