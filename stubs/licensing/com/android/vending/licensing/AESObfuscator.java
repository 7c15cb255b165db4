// Stand-in for the licence library's obfuscator of cached policy data; the stand-in policy
// caches nothing.
package com.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
