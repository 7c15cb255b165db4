// Stand-in for the native engine's external storage callback: recorded in NativeEngine.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZActivityStorageStateReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZActivityStorageStateReceiver.class)
public class ShadowZActivityStorageStateReceiver
{
    @Implementation
    protected void onExternalStorageChanged(String strPath, boolean isExternalStorageAvailable, boolean isExternalStorageWriteable)
    {
        // Only recorded; nothing here reacts to the storage change.
        NativeEngine.record("onExternalStorageChanged", strPath, isExternalStorageAvailable, isExternalStorageWriteable);
    }
}
