/*
 * Extends the base sensor query with vibrator control, battery monitoring and vibrator detection.
 * At construction it works out once whether the display's natural orientation is portrait. Battery
 * monitoring is switched on and off through query. While it is on, each battery broadcast is
 * converted to a percentage and a charging flag and passed to the native onBattery callback.
 */
package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

public class ZActivitySensor extends ZPlatformActivitySensor
{
	/**
	 * Value sent to onBattery for charging. It is not the BatteryManager constant of the same
	 * name, which is only compared against the status extra.
	 */
	private static final int BATTERY_STATUS_CHARGING = 1;
	
    private static final int QUERY_VIBRATOR_VIBRATE = 10;
    private static final int QUERY_BATTERY_STATE_ENABLE = 11;
    private static final int QUERY_SUPPORTS_VIBRATOR = 12;

    private Vibrator mVibrator = null;
    
    /**
     * Reported as 100 out of 100 until the first battery broadcast arrives.
     */
    private float mBatteryLevel = 100;
    private float mBatteryMaxValue = 100;
	
    public ZActivitySensor (Activity context)
    {
        super(context);

        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator == null)
        {
            Log.e(TAG, "Failed to retrieve VibratorService");
        }
        
        // initialize native portrait status
        mIsNativePortrait = isNativePortrait();
    }
    
	/**
	 * Rotations 90 and 270 swap the reported width and height, so the test flips. For example, a
	 * phone of natural size 480 by 800 rotated by 90 reports 800 by 480; height 480 <= width 800
	 * gives portrait. Square displays count as portrait in every rotation.
	 */
	private boolean isNativePortrait()
    {
    	boolean result = true;
    	
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			// display rotation not available before Android 2.2, so assume native portrait
			result = true;
		}
		else
		{
			// Android 2.2 or newer available
			Display display = mActivity.getWindowManager().getDefaultDisplay();
	    
			switch (display.getRotation())
			{
			case Surface.ROTATION_0:
				result = display.getWidth() <= display.getHeight();
				break;
			case Surface.ROTATION_90:
				result = display.getHeight() <= display.getWidth();
				break;
			case Surface.ROTATION_180:
				result = display.getWidth() <= display.getHeight();
				break;
			case Surface.ROTATION_270:
				result = display.getHeight() <= display.getWidth();
				break;
			}
		}
		
		return result;
    }

    @Override
    public float query(int queryId, int param)
    {
    	float result = 0.0f;
    	boolean hasVibrator = false;

		switch (queryId)
    	{
		case QUERY_VIBRATOR_VIBRATE:
    		if (mVibrator != null)
    		{
    			// param is a duration in milliseconds, and zero or less stops any vibration. The
    			// result is 1 only when a vibrator service was obtained.
    			if (param <= 0)
    				mVibrator.cancel();
    			else
    				mVibrator.vibrate(param);
    			result = 1.0f;
    		}
    		break;
    	case QUERY_BATTERY_STATE_ENABLE:
    		// Disabling must follow an enable, because unregisterReceiver throws
    		// IllegalArgumentException for a receiver that is not registered.
    		if (param > 0)
    		{	
    			mActivity.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    		}
    		else
    		{
    			mActivity.unregisterReceiver(mBatteryReceiver);
    		}
    		result = 1.0f;
    		
    		break;
    	case QUERY_SUPPORTS_VIBRATOR:
    	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	    {
    	        if (mVibrator == null)
    	        {
    	            hasVibrator = false;
    	        }
    	        else
    	        {
    	            hasVibrator = mVibrator.hasVibrator();
    	        }
    	    }
    	    else
    	    {
    	        // Vibrator.hasVibrator() not supported before Honeycomb, just return mVibrator is not null
    	        hasVibrator = mVibrator != null;
    	    }
	        result = hasVibrator ? 1.0f : 0.0f;
    	    break;
		default:
			result = super.query(queryId, param);
			break;
    	}

		return result;
    }

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateBatteryState(intent);
		}
	};
	
	private void updateBatteryState(Intent intent)
	{
		int maxValue = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// Only BATTERY_STATUS_CHARGING sets the flag; full, discharging and other statuses give 0.
		int charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING ? BATTERY_STATUS_CHARGING : 0;
		
		mBatteryMaxValue = maxValue;
		// Scales the raw level to a percentage: scale 200 and level 150 give 150 times 0.5, which
		// is 75. The cast to int below truncates any fraction.
		mBatteryLevel = level * (100.0f / mBatteryMaxValue);
		
		onBattery((int)mBatteryLevel, charging);
	}
	
	public native boolean onBattery(int batteryLevel, int charging);
}
