// Stand-in for the native engine's input callbacks: each is recorded in NativeEngine and
// accepted.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZPlatformActivityInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZPlatformActivityInput.class)
public class ShadowZPlatformActivityInput
{
    @Implementation
    protected boolean onButtonDown(int deviceId, int hardwareId, int modifiers)
    {
        NativeEngine.record("onButtonDown", deviceId, hardwareId, modifiers);
        return true;
    }

    @Implementation
    protected boolean onButtonUp(int deviceId, int hardwardId, int modifiers, int repeatCount)
    {
        NativeEngine.record("onButtonUp", deviceId, hardwardId, modifiers, repeatCount);
        return true;
    }

    @Implementation
    protected boolean onTouchDown(int deviceId, int pointerId, int modifiers, int deviceType, float pressure)
    {
        NativeEngine.record("onTouchDown", deviceId, pointerId, modifiers, deviceType, pressure);
        return true;
    }

    @Implementation
    protected boolean onTouchUp(int deviceId, int pointerId, int modifiers, int deviceType, float pressure, int hardwareId)
    {
        NativeEngine.record("onTouchUp", deviceId, pointerId, modifiers, deviceType, pressure, hardwareId);
        return true;
    }

    @Implementation
    protected boolean onTouchMove(int deviceId, int pointerId, int modifiers, int deviceType, float pressure)
    {
        NativeEngine.record("onTouchMove", deviceId, pointerId, modifiers, deviceType, pressure);
        return true;
    }

    @Implementation
    protected boolean onTrackballMove(int deviceId, float x, float y)
    {
        NativeEngine.record("onTrackballMove", deviceId, x, y);
        return true;
    }
}
