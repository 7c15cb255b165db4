/*
 * Holds the Android Context it was built with and declares the key, touch and trackball input
 * callbacks, whose bodies live in native code reached through JNI.
 */
package com.zalsario.zsystem.jni;

import android.content.Context;

public class ZPlatformActivityInput
{
    protected static String TAG = "Z-System input";
    protected Context mContext = null;

    ZPlatformActivityInput(Context context)
    {
        mContext = context;
    }



    public native boolean onButtonDown(int keyCode, int hardwareId, int modifiers);
    public native boolean onButtonUp(int keyCode, int hardwareId, int modifiers, int repeatCount);
    public native boolean onTouchDown(int deviceId, int pointerId, int x, int y, float size);
    public native boolean onTouchUp(int deviceId, int pointerId, int x, int y, float size, int cancelled);
    public native boolean onTouchMove (int deviceId, int pointerId, int x, int y, float size);
    public native boolean onTrackballMove (int deviceId, float x, float y);



    /**
     * Ignores both ids and always returns 0.0f.
     */
    public float query(int deviceId, int buttonId)
    {
        return 0.0f;
    }
}
