// Stand-in for the native engine's battery callback: recorded in NativeEngine and accepted.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZActivitySensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZActivitySensor.class)
public class ShadowZActivitySensor extends ShadowZPlatformActivitySensor
{
    @Implementation
    protected boolean onBattery(int batteryLevel, int charging)
    {
        NativeEngine.record("onBattery", batteryLevel, charging);
        return true;
    }
}
