// Stand-in for the native engine's input callbacks: each is recorded in NativeEngine and
// accepted.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZPlatformActivityInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZPlatformActivityInput.class)
public class ShadowZPlatformActivityInput
{
    /**
     * This and each callback below returns true whatever its arguments; nothing acts on the event
     * beyond the record.
     */
    @Implementation
    protected boolean onButtonDown(int keyCode, int hardwareId, int modifiers)
    {
        NativeEngine.record("onButtonDown", keyCode, hardwareId, modifiers);
        return true;
    }

    @Implementation
    protected boolean onButtonUp(int keyCode, int hardwareId, int modifiers, int repeatCount)
    {
        NativeEngine.record("onButtonUp", keyCode, hardwareId, modifiers, repeatCount);
        return true;
    }

    @Implementation
    protected boolean onTouchDown(int deviceId, int pointerId, int x, int y, float size)
    {
        NativeEngine.record("onTouchDown", deviceId, pointerId, x, y, size);
        return true;
    }

    @Implementation
    protected boolean onTouchUp(int deviceId, int pointerId, int x, int y, float size, int cancelled)
    {
        NativeEngine.record("onTouchUp", deviceId, pointerId, x, y, size, cancelled);
        return true;
    }

    @Implementation
    protected boolean onTouchMove(int deviceId, int pointerId, int x, int y, float size)
    {
        NativeEngine.record("onTouchMove", deviceId, pointerId, x, y, size);
        return true;
    }

    @Implementation
    protected boolean onTrackballMove(int deviceId, float x, float y)
    {
        NativeEngine.record("onTrackballMove", deviceId, x, y);
        return true;
    }
}
