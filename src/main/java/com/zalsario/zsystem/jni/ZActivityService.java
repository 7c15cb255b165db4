package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * Wraps a license check whose outcome is polled through getStatus and getErrorCode rather than
 * pushed.
 */
public class ZActivityService
{
    private static String TAG                                 = "Z-System service";

    /**
     * Values returned by getStatus.
     */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_FULL = 1;
    private static final int STATUS_DEMO = 2;
    private static final int STATUS_NONE = 3;
    private static final int STATUS_ERROR = 4;
    
    /*
     * Salt used by the obfuscator of the license policy.
     */
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    /*
     * The callback object used by the LicenseChecker for reporting results.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback = null;

    /*
     * The LicenseChecker that runs the license check with the server managed policy.
     */
    private LicenseChecker                mChecker                      = null;

    private Activity mActivity = null;
    /**
     * Reads as full until onCreate starts a check.
     */
    private int mStatus = STATUS_FULL;
    /**
     * -1 means there is no error code.
     */
    private int mErrorCode = -1;
    
    /*
     * The public key handed to the license checker.
     */
    private String msKey = null;
    /*
     * The salt passed to the constructor.
     */
    private String msSalt = null;
    
    /**
     * Only stores the arguments; no check runs until onCreate.
     */
    public ZActivityService(String key, String salt)
    {
    	mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    	// set the keys (to be used in onCreate later)
    	msKey = key;
    	msSalt = salt;
    }
    
    /*
     * Stores the result of the license check in the status and error code fields.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
    {
        /*
         * The callback that is called when the server has allowed the application.
         */
        @Override
        public void allow() 
        {
    		mStatus = STATUS_FULL;
    		mErrorCode = -1;
        }

        /*
         * The callback that is called when the application is not allowed.
         */
        @Override
        public void dontAllow() 
        {
    		mStatus = STATUS_DEMO;
    		mErrorCode = -1;
        }

        /*
         * The callback that is called when the check itself failed.
         */
        @Override
        public void applicationError(ApplicationErrorCode errorCode) 
        {
    		mStatus = STATUS_ERROR;
    		// The error code is the ordinal of ApplicationErrorCode, so its meaning follows that
    		// enum's order.
    		mErrorCode = errorCode.ordinal();
        }
    }

    /* 
     * Creates the LicenseChecker and starts the license check.
     */
    public void onCreate(Activity activity) 
    {
    	mActivity = activity;
    	
        // we use android_id as base for obfuscation
        String obfuscKey = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);        
        mChecker = new LicenseChecker(mActivity, new ServerManagedPolicy(mActivity, new AESObfuscator(SALT, mActivity.getPackageName(), obfuscKey)), msKey);
        doCheck();
    }

    public void onDestroy() 
    {
    	// onCreate must have run first, because mChecker is created there.
    	mChecker.onDestroy();
    }
    /*
     * Sets the status to pending and lets the LicenseChecker run the check.
     */
    public void doCheck() 
    {
    	// we are currently unknown
    	mErrorCode = -1;
    	mStatus = STATUS_PENDING;
    	
        // The result arrives later through the callback, and the status stays pending until then.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
	/* Use getStatus() to retrieve the status when you need it. */
    public int getStatus()
    {
    	return mStatus;
    }
	/* Use getErrorCode() to retrieve more information to the status */
    public int getErrorCode()
    {
    	return mErrorCode;
    }

}
