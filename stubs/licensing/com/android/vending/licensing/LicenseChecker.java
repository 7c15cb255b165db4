// Stand-in for the licence library's checker and the licence server behind it, which no registry
// serves. The server it stands for always refuses: every check answers dontAllow. No key, setting
// or call makes it allow.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    private boolean mDestroyed = false;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        if (!mDestroyed)
        {
            callback.dontAllow();
        }
    }

    public synchronized void onDestroy()
    {
        mDestroyed = true;
    }
}
