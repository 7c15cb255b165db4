package com.zalsario.zsystem.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.PatternMatcher;
import android.util.Log;

import java.io.File;

/**
 * Tracks external storage and reports its path and read/write flags to native code. A report is
 * sent once at construction and again on each media broadcast.
 */
public class ZActivityStorageStateReceiver 
{
    private static String TAG                   = "Z-System storage_state_receiver";

    private boolean     mExternalStorageAvailable = false;
    private boolean     mExternalStorageWriteable = false;
    
    private Context mContext = null;
    
    public ZActivityStorageStateReceiver(Context context)
    {
    	mContext = context;
		
		// register receiver
		IntentFilter removableStorageFilter = new IntentFilter();
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_NOFS);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		removableStorageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI, so the filter needs this scheme to match. The path
		// is limited to the primary external storage directory, matched exactly.
		removableStorageFilter.addDataScheme("file");
		removableStorageFilter.addDataAuthority("*", null);
		removableStorageFilter.addDataPath(Environment.getExternalStorageDirectory().getAbsolutePath(), PatternMatcher.PATTERN_LITERAL);
		context.registerReceiver(mExternalStorageReceiver, removableStorageFilter);	
		
		// The first report gives native code a storage state before any broadcast arrives.
		ExternalStorageStateChanged();
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        //do some cleaning
		if (mExternalStorageReceiver != null)
		{
			// Unregisters through the same context that was given at construction.
			mContext.unregisterReceiver(mExternalStorageReceiver);
			mExternalStorageReceiver = null;
		}
        super.finalize();
    }
    
	private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//when storage state changed, make sure to get external storage's path dynamically.
			String state = "";
			Log.d(TAG, "Storage Changed: " + intent.getAction() + " for path: " + intent.getData());

			// Only MOUNTED counts as usable; every other action in the filter marks storage
			// unavailable. The read-only check reads the current state, not the intent.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) )
				{
					// we can read the External Storage...
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				}
				else
				{
					// we can read and write the media
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				}
			}
			else
			{
				// something else is wrong. It may be one of many other
				// states, but all we need to know is we can neither read nor
				// write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			// The path is made canonical. It falls back to an empty string, never null, when
			// storage is missing or canonicalization fails.
			File externalStorage = Environment.getExternalStorageDirectory();
			if(externalStorage == null)
			{
				state = "";
			}
			else
			{
				try
				{
					state = externalStorage.getCanonicalPath();
				}
				catch(Exception e)
				{
					state = "";
				}
			}
			onExternalStorageChanged(state, mExternalStorageAvailable, mExternalStorageWriteable);
		}
	};

    private void ExternalStorageStateChanged(){
		//when storage state changed, make sure to get external storage's path dynamically.
		String state = Environment.getExternalStorageState();
		// Here the current state string decides, whereas onReceive goes by the broadcast action.
		if( Environment.MEDIA_MOUNTED.equals(state) )
		{
			// we can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else
		if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
		{
			// we can read the External Storage...
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			// something else is wrong. It may be one of many other states,
			// but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		File externalStorage = Environment.getExternalStorageDirectory();
		if(externalStorage == null)
		{
			state = "";
		}
		else
		{
			try
			{
				state = externalStorage.getCanonicalPath();
			}
			catch(Exception e)
			{
				state = "";
			}
		}
	
		onExternalStorageChanged(state, mExternalStorageAvailable, mExternalStorageWriteable);
    }

	public native void onExternalStorageChanged(String strPath, boolean isExternalStorageAvailable, boolean isExternalStorageWriteable);	
}
