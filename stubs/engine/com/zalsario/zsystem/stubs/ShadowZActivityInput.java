// Stand-in for the native engine's text input callback: recorded in NativeEngine and accepted.
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZActivityInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZActivityInput.class)
public class ShadowZActivityInput extends ShadowZPlatformActivityInput
{
    @Implementation
    protected boolean onTextInput(String text, int textInputFlags)
    {
        NativeEngine.record("onTextInput", text, textInputFlags);
        return true;
    }
}
