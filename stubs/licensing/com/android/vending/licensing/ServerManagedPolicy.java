// Stand-in for the licence library's policy that caches the server's answers; the stand-in server
// always refuses, so there is nothing to cache.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
