/*
 * Reports input capabilities through a query interface keyed by integer id. Touchscreen, touchpad
 * and key questions are answered here, and other ids are passed to the base class. The constructor
 * caches the package and window managers, then enumerates input devices once, recording whether a
 * touchpad or touchscreen exists and the axis ranges of each. query reads those cached values,
 * falling back to window or display sizes and to system feature flags where device data is absent.
 * Yes/no answers come back as 1.0 or 0.0 because every answer shares the float return type.
 */
package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ZActivityInput extends ZPlatformActivityInput
{
    /**
     * Distinct bits, so both flags can be set in one int.
     */
    public static final  int TEXTINPUT_FLAG_ACTION_COMPLETE   = (1 << 0);
    public static final  int TEXTINPUT_FLAG_ACTION_CANCEL     = (1 << 1);

    // input query ids
    private static final int QUERY_TOUCHSCREEN_WIDTH    = 1;
    /**
     * Ids 1 to 9 are answered in this class; any other id goes to the base class query.
     */
    private static final int QUERY_TOUCHSCREEN_HEIGHT   = 2;
    private static final int QUERY_TOUCHSCREEN_FINGERS  = 3;
    private static final int QUERY_TOUCHPAD_WIDTH       = 4;
    private static final int QUERY_TOUCHPAD_HEIGHT      = 5;
    private static final int QUERY_TOUCHPAD_FINGERS     = 6;
    private static final int QUERY_SUPPORTS_KEY         = 7;
    private static final int QUERY_SUPPORTS_TOUCHSCREEN = 8;
    private static final int QUERY_SUPPORTS_TOUCHPAD    = 9;

    private PackageManager  mPackageManager             = null;
    private WindowManager   mWindowManager              = null;
    private boolean         mFoundTouchscreen           = false;
    private boolean         mFoundTouchpad              = false;
    private int             mTouchscreenWidth           = 0;
    private int             mTouchscreenHeight          = 0;

    /**
     * Field initializers, including the touchpad defaults declared at the bottom of the class, run
     * before this body. queryInputDevices therefore overwrites those defaults rather than being
     * overwritten by them.
     */
    public ZActivityInput (Context context)
    {
        super(context);

        mPackageManager         = context.getPackageManager();
        if (mPackageManager == null)
            Log.e(TAG, "Failed to retrieve PackageManager");

        mWindowManager          = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager == null)
            Log.e(TAG, "Failed to retrieve WindowManager");

        queryInputDevices();
    }

    // enumerate and query input devices
    public void queryInputDevices()
    {
		// A device whose sources include the full touchpad bits is taken as a touchpad and never
		// also as a touchscreen. When there are several devices of one kind, the last one's ranges
		// win. Repeat calls can set the found flags but never clear them.
		try
		{
			int[] ids = InputDevice.getDeviceIds();
			for (int i = 0; i < ids.length; ++i)
			{
				InputDevice device = InputDevice.getDevice(ids[i]);
				if (device == null)
					continue;

				if ((device.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
				{
					// touchpad
					mFoundTouchpad = true;

					MotionRange xRange = device.getMotionRange(MotionEvent.AXIS_X);
					MotionRange yRange = device.getMotionRange(MotionEvent.AXIS_Y);

					if (xRange != null && yRange != null)
					{
						mTouchpadWidth  = xRange.getRange();
						mTouchpadHeight = yRange.getRange();
					}
				}
				else if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
				{
					// touchscreen
					mFoundTouchscreen = true;

					MotionRange xRange = device.getMotionRange(MotionEvent.AXIS_X);
					MotionRange yRange = device.getMotionRange(MotionEvent.AXIS_Y);

					if (xRange != null && yRange != null)
					{
						// Touchscreen ranges are truncated to int, while touchpad ranges keep
						// their float value.
						mTouchscreenWidth  = (int)xRange.getRange();
						mTouchscreenHeight = (int)yRange.getRange();
					}
				}
			}
		}
		catch (LinkageError e)
		{
			// Reached when the InputDevice methods used above are not available on the running
			// platform, since NoSuchMethodError is a LinkageError. The touchscreen is then
			// inferred from system features, its size stays 0, and the touchpad size becomes 2.0
			// by 2.0.
			if (mPackageManager != null)
			{
				// assume a touchscreen when the system reports one of the touchscreen features
				if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) ||
					mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ||
					mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
				{
					mFoundTouchscreen = true;
				}
			}

			mTouchpadWidth  = 2.0f;
			mTouchpadHeight = 2.0f;
		}
    }

    @Override
    public float query(int queryId, int param)
    {
        float queryResult = 0.0f;

        switch (queryId)
        {
        case QUERY_TOUCHSCREEN_WIDTH:
            // The context must be an Activity for this cast. The decor view's current size is
            // preferred. Without a decor view, the display width is used when no touchscreen width
            // was recorded; otherwise the stored width is used.
            View view = ((Activity)mContext).getWindow().getDecorView();
            if (view != null)
                queryResult = view.getWidth();
            // fall back to the display width when no touchscreen width is known
            else if (mWindowManager != null && mTouchscreenWidth == 0)
                queryResult = mWindowManager.getDefaultDisplay().getWidth();
            else
                queryResult = mTouchscreenWidth;
            break;

        case QUERY_TOUCHSCREEN_HEIGHT:
            view = ((Activity)mContext).getWindow().getDecorView();
            if (view != null)
                queryResult = view.getHeight();
            // fall back to the display height when no touchscreen height is known
            else if (mWindowManager != null && mTouchscreenHeight == 0)
                queryResult = mWindowManager.getDefaultDisplay().getHeight();
            else
                queryResult = mTouchscreenHeight;

            break;

        // The finger count comes from the strongest touchscreen feature: distinct multitouch gives
        // 4, plain multitouch gives 2, and a basic or absent touchscreen gives 1. The result is 0
        // only when no PackageManager was obtained.
        case QUERY_TOUCHSCREEN_FINGERS:
            if (mPackageManager != null)
            {
                if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
                    queryResult = 4;
                else if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
                    queryResult = 2;
                else if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                    queryResult = 1;
                else
                    queryResult = 1; // less than one makes no sense
            }
            else
            {
                queryResult = 0.0f;
            }
            break;

        case QUERY_TOUCHPAD_WIDTH:
            queryResult = mTouchpadWidth;
            break;

        case QUERY_TOUCHPAD_HEIGHT:
            queryResult = mTouchpadHeight;
            break;

        case QUERY_TOUCHPAD_FINGERS:
            queryResult = mTouchpadFingers;
            break;

        case QUERY_SUPPORTS_KEY:
            // param is the key code to test.
            queryResult = KeyCharacterMap.deviceHasKey(param) ? 1.0f : 0.0f;
            break;

        case QUERY_SUPPORTS_TOUCHSCREEN:
            queryResult = mFoundTouchscreen ? 1.0f : 0.0f;
            break;

        case QUERY_SUPPORTS_TOUCHPAD:
            queryResult = mFoundTouchpad ? 1.0f : 0.0f;
            break;

        default:
			queryResult = super.query(queryId, param);
            break;
        }
        return queryResult;
    }

    public native boolean onTextInput(String text, int textInputFlags);

    /**
     * Defaults used until queryInputDevices finds a touchpad with both axis ranges or takes the
     * fallback path; nothing in this class changes the finger count.
     */
    private float mTouchpadWidth        = 1.0f;
    private float mTouchpadHeight       = 1.0f;
    private float mTouchpadFingers      = 2.0f;
}
