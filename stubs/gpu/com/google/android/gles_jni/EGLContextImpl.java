// Stand-in for the GPU driver's EGL context handle, which these machines lack. The platform's own
// class creates a GL binding whose native class init fails without a GPU; this one holds the
// handle only.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
    long mEGLContext;

    public EGLContextImpl(long ctx)
    {
        mEGLContext = ctx;
    }

    /** No GL binding exists without a GPU. */
    @Override
    public GL getGL()
    {
        return null;
    }
}
