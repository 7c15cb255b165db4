// Stand-in for the native engine's side of ZPlatformActivity: the library load and the JNI_*
// methods. Each call is recorded in NativeEngine; the saved state handed to JNI_onCreate is held
// and given back by JNI_onSaveInstanceState, as the engine would keep it.
package com.zalsario.zsystem.stubs;

import android.content.res.AssetManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;

import com.zalsario.zsystem.jni.ZPlatformActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ZPlatformActivity.class)
public class ShadowZPlatformActivity extends ShadowActivity
{
    private byte[] mState = null;

    @Implementation
    protected boolean LoadLibrary(String libraryName)
    {
        // No library is loaded; success depends only on NativeEngine.setFailLoad.
        return NativeEngine.load(libraryName);
    }

    @Implementation
    protected int JNI_InitializeActivity(String internalStoragePath, String externalStoragePath, String packageName, AssetManager assetManager)
    {
        // The handle is taken first, so a failed initialisation still records the call and returns
        // 0; the asset manager is never recorded.
        int handle = NativeEngine.newHandle();
        NativeEngine.record("JNI_InitializeActivity", internalStoragePath, externalStoragePath, packageName);
        return handle;
    }

    @Implementation
    protected void JNI_TerminateActivity(int zsystemThis)
    {
        NativeEngine.record("JNI_TerminateActivity", zsystemThis);
    }

    @Implementation
    protected void JNI_TriggerStart(int zsystemThis)
    {
        NativeEngine.record("JNI_TriggerStart", zsystemThis);
    }

    @Implementation
    protected void JNI_onConfigurationChanged(int zsystemThis)
    {
        NativeEngine.record("JNI_onConfigurationChanged", zsystemThis);
    }

    @Implementation
    protected void JNI_onCreate(int zsystemThis, byte[] savedInstanceState, int savedInstanceStateSize)
    {
        // The caller's array is kept as is, not copied, and JNI_onSaveInstanceState returns that
        // same array, or null before any JNI_onCreate on this activity.
        mState = savedInstanceState;
        NativeEngine.record("JNI_onCreate", zsystemThis, savedInstanceState, savedInstanceStateSize);
    }

    @Implementation
    protected void JNI_onDestroy(int zsystemThis)
    {
        NativeEngine.record("JNI_onDestroy", zsystemThis);
    }

    @Implementation
    protected void JNI_onLayoutChanged(int zsystemThis, int layoutX, int layoutY, int layoutWidth, int layoutHeight)
    {
        NativeEngine.record("JNI_onLayoutChanged", zsystemThis, layoutX, layoutY, layoutWidth, layoutHeight);
    }

    @Implementation
    protected void JNI_onLowMemory(int zsystemThis)
    {
        NativeEngine.record("JNI_onLowMemory", zsystemThis);
    }

    @Implementation
    protected void JNI_onPause(int zsystemThis)
    {
        NativeEngine.record("JNI_onPause", zsystemThis);
    }

    @Implementation
    protected void JNI_onResume(int zsystemThis)
    {
        NativeEngine.record("JNI_onResume", zsystemThis);
    }

    @Implementation
    protected byte[] JNI_onSaveInstanceState(int zsystemThis)
    {
        NativeEngine.record("JNI_onSaveInstanceState", zsystemThis);
        return mState;
    }

    @Implementation
    protected void JNI_onStart(int zsystemThis)
    {
        NativeEngine.record("JNI_onStart", zsystemThis);
    }

    @Implementation
    protected void JNI_onStop(int zsystemThis)
    {
        NativeEngine.record("JNI_onStop", zsystemThis);
    }

    @Implementation
    protected void JNI_onSurfaceChanged(int zsystemThis, SurfaceHolder holder, int format, int width, int height)
    {
        NativeEngine.record("JNI_onSurfaceChanged", zsystemThis, holder, format, width, height);
    }

    @Implementation
    protected void JNI_onSurfaceCreated(int zsystemThis, SurfaceHolder holder)
    {
        NativeEngine.record("JNI_onSurfaceCreated", zsystemThis, holder);
    }

    @Implementation
    protected void JNI_onSurfaceDestroyed(int zsystemThis)
    {
        NativeEngine.record("JNI_onSurfaceDestroyed", zsystemThis);
    }

    @Implementation
    protected void JNI_onWindowFocusChanged(int zsystemThis, boolean hasFocus)
    {
        NativeEngine.record("JNI_onWindowFocusChanged", zsystemThis, hasFocus);
    }

    @Implementation
    protected boolean JNI_setTouchpadListener(int zsystemThis, View.OnTouchListener listener)
    {
        NativeEngine.record("JNI_setTouchpadListener", zsystemThis, listener);
        // Answers true without registering the listener anywhere.
        return true;
    }

    @Implementation
    protected boolean JNI_processTouchpadAsPointer(int zsystemThis, ViewParent rootView, boolean noPopup)
    {
        NativeEngine.record("JNI_processTouchpadAsPointer", zsystemThis, rootView, noPopup);
        // Answers true; nothing is processed.
        return true;
    }
}
