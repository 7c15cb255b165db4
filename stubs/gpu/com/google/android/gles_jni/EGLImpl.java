// Stand-in for the GPU driver behind EGL, which these machines lack: plain Java, found ahead of
// the platform's native-backed class. It serves one default display with a fixed set of configs
// and keeps real EGL state: initialisation, config choice by attribute, window surfaces, contexts,
// the current binding, swap and terminate, with EGL error codes. Nothing is drawn.
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 0x4;
    private static final int SURFACES = EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT;

    /** Attribute names of every config, in the order of the rows of CONFIG_VALUES. */
    private static final int[] CONFIG_ATTRIBUTES = {
        EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
        EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_BUFFER_SIZE, EGL10.EGL_CONFIG_ID,
        EGL10.EGL_ALPHA_FORMAT, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS,
        EGL10.EGL_LEVEL, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_MAX_PBUFFER_HEIGHT,
        EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_RENDERABLE_TYPE };

    private static final int[][] CONFIG_VALUES = {
        { 5, 6, 5, 0, 0, 0, 16, 1, EGL10.EGL_NONE, 0, 0, 0, 0, SURFACES, 0, EGL10.EGL_RGB_BUFFER, EGL10.EGL_NONE, 2048, 2048, 4194304, EGL_OPENGL_ES2_BIT },
        { 5, 6, 5, 0, 16, 0, 16, 2, EGL10.EGL_NONE, 0, 0, 0, 0, SURFACES, 0, EGL10.EGL_RGB_BUFFER, EGL10.EGL_NONE, 2048, 2048, 4194304, EGL_OPENGL_ES2_BIT },
        { 8, 8, 8, 0, 24, 8, 24, 3, EGL10.EGL_NONE, 0, 0, 0, 0, SURFACES, 0, EGL10.EGL_RGB_BUFFER, EGL10.EGL_NONE, 2048, 2048, 4194304, EGL_OPENGL_ES2_BIT },
        { 8, 8, 8, 8, 0, 0, 32, 4, EGL10.EGL_NONE, 0, 0, 0, 0, SURFACES, 0, EGL10.EGL_RGB_BUFFER, EGL10.EGL_NONE, 2048, 2048, 4194304, EGL_OPENGL_ES2_BIT },
        { 8, 8, 8, 8, 24, 8, 32, 5, EGL10.EGL_NONE, 0, 4, 1, 0, SURFACES, 0, EGL10.EGL_RGB_BUFFER, EGL10.EGL_NONE, 2048, 2048, 4194304, EGL_OPENGL_ES2_BIT },
    };

    /** Attributes that eglChooseConfig matches as a bit mask; sizes match as minimums, the rest exactly. */
    private static final Set<Integer> MASK_ATTRIBUTES = new HashSet<Integer>();
    private static final Set<Integer> EXACT_ATTRIBUTES = new HashSet<Integer>();
    static
    {
        MASK_ATTRIBUTES.add(EGL10.EGL_SURFACE_TYPE);
        MASK_ATTRIBUTES.add(EGL10.EGL_RENDERABLE_TYPE);
        EXACT_ATTRIBUTES.add(EGL10.EGL_CONFIG_ID);
        EXACT_ATTRIBUTES.add(EGL10.EGL_LEVEL);
        EXACT_ATTRIBUTES.add(EGL10.EGL_COLOR_BUFFER_TYPE);
        EXACT_ATTRIBUTES.add(EGL10.EGL_CONFIG_CAVEAT);
    }

    private final EGLDisplayImpl mDisplay = new EGLDisplayImpl(1);
    private final EGLConfig[] mConfigs = new EGLConfig[CONFIG_VALUES.length];
    private final Set<EGLSurface> mSurfaces = new HashSet<EGLSurface>();
    private final Set<EGLContext> mContexts = new HashSet<EGLContext>();
    private boolean mInitialized = false;
    private long mNextHandle = 1;
    private int mError = EGL10.EGL_SUCCESS;
    private EGLContext mCurrentContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mCurrentDraw = EGL10.EGL_NO_SURFACE;
    private EGLSurface mCurrentRead = EGL10.EGL_NO_SURFACE;

    public EGLImpl()
    {
        for (int i = 0; i < mConfigs.length; i++)
        {
            mConfigs[i] = new EGLConfigImpl(i + 1);
        }
    }

    private boolean fail(int error)
    {
        mError = error;
        return false;
    }

    /** False, with the error set, unless the display is this one and initialised. */
    private boolean checkDisplay(EGLDisplay display)
    {
        if (display != mDisplay)
        {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        return mInitialized || fail(EGL10.EGL_NOT_INITIALIZED);
    }

    private int configIndex(EGLConfig config)
    {
        for (int i = 0; i < mConfigs.length; i++)
        {
            if (mConfigs[i] == config)
            {
                return i;
            }
        }
        return -1;
    }

    private Integer attribute(int configIndex, int attribute)
    {
        for (int i = 0; i < CONFIG_ATTRIBUTES.length; i++)
        {
            if (CONFIG_ATTRIBUTES[i] == attribute)
            {
                return CONFIG_VALUES[configIndex][i];
            }
        }
        return null;
    }

    private boolean matches(int configIndex, int[] spec)
    {
        for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL10.EGL_NONE; i += 2)
        {
            Integer value = attribute(configIndex, spec[i]);
            int wanted = spec[i + 1];
            // An attribute that no row of the table names is skipped here, so it never rules a
            // config out, whereas EGL matches every attribute it defines.
            if (value == null || wanted == EGL10.EGL_DONT_CARE)
            {
                continue;
            }
            boolean ok = MASK_ATTRIBUTES.contains(spec[i]) ? (value & wanted) == wanted
                    : EXACT_ATTRIBUTES.contains(spec[i]) ? value == wanted : value >= wanted;
            if (!ok)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay)
    {
        return nativeDisplay == EGL10.EGL_DEFAULT_DISPLAY ? mDisplay : EGL10.EGL_NO_DISPLAY;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay display, int[] majorMinor)
    {
        if (display != mDisplay)
        {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        mInitialized = true;
        if (majorMinor != null)
        {
            majorMinor[0] = 1;
            // The version is fixed at 1.4 here, whereas Android's EGLImpl reports what the
            // driver's eglInitialize gives.
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        int count = configs == null ? mConfigs.length : Math.min(configSize, mConfigs.length);
        for (int i = 0; configs != null && i < count; i++)
        {
            configs[i] = mConfigs[i];
        }
        numConfig[0] = count;
        return true;
    }

    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        int count = 0;
        // Matches come back in table order, whereas EGL returns them sorted by its own ranking of
        // the attributes.
        for (int i = 0; i < mConfigs.length; i++)
        {
            if (matches(i, attribList) && (configs == null || count < configSize))
            {
                if (configs != null)
                {
                    configs[count] = mConfigs[i];
                }
                count++;
            }
        }
        numConfig[0] = count;
        return true;
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        int index = configIndex(config);
        if (index < 0)
        {
            return fail(EGL10.EGL_BAD_CONFIG);
        }
        Integer found = attribute(index, attribute);
        if (found == null)
        {
            return fail(EGL10.EGL_BAD_ATTRIBUTE);
        }
        value[0] = found;
        return true;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
    {
        if (!checkDisplay(display))
        {
            return EGL10.EGL_NO_SURFACE;
        }
        if (configIndex(config) < 0)
        {
            fail(EGL10.EGL_BAD_CONFIG);
            return EGL10.EGL_NO_SURFACE;
        }
        // Any non-null object is taken as the window here, whereas Android's EGLImpl accepts only
        // a Surface, SurfaceView, SurfaceHolder or SurfaceTexture and throws
        // UnsupportedOperationException for anything else.
        if (nativeWindow == null)
        {
            fail(EGL10.EGL_BAD_NATIVE_WINDOW);
            return EGL10.EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
        mSurfaces.add(surface);
        return surface;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
    {
        if (!checkDisplay(display))
        {
            return EGL10.EGL_NO_CONTEXT;
        }
        int index = configIndex(config);
        if (index < 0)
        {
            fail(EGL10.EGL_BAD_CONFIG);
            return EGL10.EGL_NO_CONTEXT;
        }
        // shareContext is not looked at, so an unknown one is accepted here, whereas EGL fails
        // with EGL_BAD_CONTEXT.
        int version = 1;
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL10.EGL_NONE; i += 2)
        {
            if (attribList[i] == EGL_CONTEXT_CLIENT_VERSION)
            {
                version = attribList[i + 1];
            }
        }
        boolean es2 = (attribute(index, EGL10.EGL_RENDERABLE_TYPE) & EGL_OPENGL_ES2_BIT) != 0;
        if (version < 1 || version > 2 || (version == 2 && !es2))
        {
            fail(EGL10.EGL_BAD_MATCH);
            return EGL10.EGL_NO_CONTEXT;
        }
        EGLContext context = new EGLContextImpl(mNextHandle++);
        mContexts.add(context);
        return context;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        boolean release = context == EGL10.EGL_NO_CONTEXT && draw == EGL10.EGL_NO_SURFACE && read == EGL10.EGL_NO_SURFACE;
        if (!release && !mContexts.contains(context))
        {
            return fail(EGL10.EGL_BAD_CONTEXT);
        }
        if (!release && (!mSurfaces.contains(draw) || !mSurfaces.contains(read)))
        {
            return fail(EGL10.EGL_BAD_SURFACE);
        }
        // The binding is held once for the whole object, so every thread sees the same current
        // context and surfaces, whereas EGL keeps one binding per thread; nor is the context's
        // config checked against the surfaces', which EGL reports as EGL_BAD_MATCH.
        mCurrentContext = context;
        mCurrentDraw = draw;
        mCurrentRead = read;
        return true;
    }

    @Override
    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        return mSurfaces.contains(surface) || fail(EGL10.EGL_BAD_SURFACE);
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        // The context is dropped at once even while current, and eglGetCurrentContext can still
        // return it, whereas EGL keeps a current context until it is released.
        return mContexts.remove(context) || fail(EGL10.EGL_BAD_CONTEXT);
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
    {
        if (!checkDisplay(display))
        {
            return false;
        }
        return mSurfaces.remove(surface) || fail(EGL10.EGL_BAD_SURFACE);
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay display)
    {
        if (display != mDisplay)
        {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        mInitialized = false;
        mSurfaces.clear();
        mContexts.clear();
        mCurrentContext = EGL10.EGL_NO_CONTEXT;
        mCurrentDraw = EGL10.EGL_NO_SURFACE;
        mCurrentRead = EGL10.EGL_NO_SURFACE;
        return true;
    }

    @Override
    public synchronized int eglGetError()
    {
        int error = mError;
        mError = EGL10.EGL_SUCCESS;
        return error;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext()
    {
        return mCurrentContext;
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay()
    {
        return mCurrentContext == EGL10.EGL_NO_CONTEXT ? EGL10.EGL_NO_DISPLAY : mDisplay;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readDraw)
    {
        return readDraw == EGL10.EGL_READ ? mCurrentRead : mCurrentDraw;
    }

    // Not used by the platform's code; the stand-in offers no pixmaps, pbuffers or queries.

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList)
    {
        throw new UnsupportedOperationException("eglCreatePbufferSurface");
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList)
    {
        throw new UnsupportedOperationException("eglCreatePixmapSurface");
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap)
    {
        throw new UnsupportedOperationException("eglCopyBuffers");
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
    {
        throw new UnsupportedOperationException("eglQueryContext");
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name)
    {
        throw new UnsupportedOperationException("eglQueryString");
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
    {
        throw new UnsupportedOperationException("eglQuerySurface");
    }

    @Override
    public boolean eglReleaseThread()
    {
        throw new UnsupportedOperationException("eglReleaseThread");
    }

    @Override
    public boolean eglWaitGL()
    {
        throw new UnsupportedOperationException("eglWaitGL");
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget)
    {
        throw new UnsupportedOperationException("eglWaitNative");
    }
}
