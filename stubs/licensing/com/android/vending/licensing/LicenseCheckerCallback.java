// Stand-in for the licence library's result callback: the answers a licence check can give.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    public void allow();

    public void dontAllow();

    public void applicationError(ApplicationErrorCode errorCode);

    /**
     * Reasons a check could not run. The stand-in checker never reports one.
     */
    public enum ApplicationErrorCode
    {
    }
}
