// Stand-in for the native engine's sensor callbacks: each is recorded in NativeEngine and
// accepted.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZPlatformActivitySensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZPlatformActivitySensor.class)
public class ShadowZPlatformActivitySensor
{
    /**
     * Both readings are recorded and answered true; nothing acts on them.
     */
    @Implementation
    protected boolean onAccelerometer(float x, float y, float z)
    {
        NativeEngine.record("onAccelerometer", x, y, z);
        return true;
    }

    @Implementation
    protected boolean onCompass(float north, float west, float smoothedWest, float newHeading, int accuracy)
    {
        NativeEngine.record("onCompass", north, west, smoothedWest, newHeading, accuracy);
        return true;
    }
}
