/*
 * Connects a native program to Android through one activity. On creation it stores any "argv"
 * string array from the launching intent, then lets the superclass finish creating the activity. A
 * single ongoing status-bar notification is posted when the activity pauses and is removed again
 * on resume, finish and destroy. A license service object is created by initLicense and queried
 * through small wrapper methods. Text entry is shown as a dialog holding one EditText; every
 * showSIP is meant to end in exactly one closeSIP or cancelSIP report to mInput. Integer property
 * ids are answered as strings by getSystemString, and setSystemString handles the volume ids and
 * passes every other id to the superclass.
 */
package com.zalsario.zsystem.jni;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// ------------------------------------------------------------------------------------------------
/// System Activity
// ------------------------------------------------------------------------------------------------
public class ZSystemActivity extends ZPlatformActivity
{
	/**
	 * Register and Unregister both use this id, so cancel removes exactly the notification that
	 * notify posted.
	 */
	private static final int APP_RUNNING_NOTIFICATION_ID = 1;

	/**
	 * A non-null value marks an open text-input dialog; closeSIP and cancelSIP clear it before
	 * reporting, so each dialog is reported at most once.
	 */
	private	EditText		mEditText      = null;
	/**
	 * The dialog currently shown for text input, or null; the dismiss listener compares against it
	 * to tell the current dialog from a replaced one.
	 */
	private	AlertDialog		mAlertDialog   = null;
	/**
	 * Copied from showSIP's arguments because the UI-thread runnable reads them later, after
	 * showSIP has already returned.
	 */
	private	int				mSIPFlags      = 0;
	private	String			mSIPText       = "";
	/**
	 * Looked up in onCreate; it stays null if the lookup throws.
	 */
	private ClipboardManager	mClipboardManager = null;
	/**
	 * Null until initLicense runs; the status wrappers return -1 while it is null.
	 */
	private ZActivityService	mService = null;
	/**
	 * Starts true; id 31 in setSystemString changes it, getSystemString reports it, and volume
	 * changes use it to decide whether FLAG_SHOW_UI is passed.
	 */
	private boolean			mVolumeChangeVisualize = true;

	/**
	 * Only finish sets this, so the onPause that follows a finish posts no notification.
	 */
	private boolean			mFinishCalled = false;
	/**
	 * Holds the intent's "argv" extra as is; it stays null and mArgC stays 0 when the extra is
	 * absent.
	 */
	private String[]			mArgV = null;
	private int				mArgC = 0;

	/**
	 * Bit values that callers combine in showSIP's flags, e.g. 0x2 | 0x4 = 6 asks for a numeric
	 * field with masked characters.
	 */
	private static final int	ZPTEXTINPUT_FLAG_NORMAL		  = 0x1;
	private static final int	ZPTEXTINPUT_FLAG_NUMERIC	  = 0x2;
	private static final int	ZPTEXTINPUT_FLAG_PASSWORD	  = 0x4;
	private static final int	ZPTEXTINPUT_FLAG_MULTI_LINE	  = 0x8;

	/**
	 * Property ids passed to getSystemString and setSystemString; an id that neither switch
	 * handles gives null from the getter, and the setter passes it on to the superclass.
	 */
	private static final int	Z_SYSTEM_PROPERTY_OS_NAME        =  1;
	private static final int	Z_SYSTEM_PROPERTY_OS_VERSION_NAME=  2;
	private static final int	Z_SYSTEM_PROPERTY_OS_VERSION_NUMBER=3;
	private static final int	Z_SYSTEM_PROPERTY_APPLICATION_ID        =  4;
	private static final int	Z_SYSTEM_PROPERTY_APPLICATION_VERSION   =  6;
	private static final int	Z_SYSTEM_PROPERTY_APPLICATION_VERSION_NAME  =  7;
	private static final int	Z_SYSTEM_PROPERTY_DEVICE_ID             = 5;
	private static final int	Z_SYSTEM_PROPERTY_DEVICE_MANUFACTURE_NAME    = 8;
	private static final int	Z_SYSTEM_PROPERTY_DEVICE_MODEL_NAME          = 9;
	private static final int	Z_SYSTEM_PROPERTY_DEVICE_PRODUCT_NAME   =  10;
	private static final int    Z_SYSTEM_PROPERTY_DEVICE_BRANDING_NAME  = 11;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_DEVICE_ID       =  12;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_NETWORK_COUNTRY_CODE  =  13;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR      =  14;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR_NAME =  15;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_TYPE                  =  16;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_SIM_COUNTRY_CODE      =  17;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR          =  18;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR_NAME     =  19;
	private static final int	Z_SYSTEM_PROPERTY_PHONE_NETWORK_TYPE          =  20;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_DPI_X               =  21;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_DPI_Y               =  22;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_WIDTH_PIXELS        =  23;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_HEIGHT_PIXELS       =  24;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_DENSITY             =  25;
	private static final int	Z_SYSTEM_PROPERTY_REGION_AB_SWAP              =  26;
	private static final int	Z_SYSTEM_PROPERTY_SCREEN_ALWAYS_ON            =  27;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_VOLUME               =  28;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_MAX           =  29;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_STEP          =  30;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_CHANGE_VISUALIZED = 31;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_TIME_FORMAT          =  32;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_MAX_WIDTH           =  33;
	private static final int	Z_SYSTEM_PROPERTY_DISPLAY_MAX_HEIGHT          =  34;
	private static final int	Z_SYSTEM_PROPERTY_SYSTEM_DATE_FORMAT          =  35;
	private static final int	Z_SYSTEM_PROPERTY_APPLICATION_DISPLAY_NAME    =  36;
	private static final int	Z_SYSTEM_PROPERTY_APPLICATION_DISPLAY_DESCRIPTION    =  37;

	/**
	 * Reason codes in two ranges: pause reasons run from 0 to 3 and error reasons start at 1000,
	 * so any code of 1000 or more is an error.
	 */
	private static final int	Z_DOWNLOAD_REASON_PAUSED_UNKNOWN		=0;
	private static final int	Z_DOWNLOAD_REASON_PAUSED_FOR_NETWORK	=1;
	private static final int    Z_DOWNLOAD_REASON_PAUSED_FOR_WIFI       =2;
	private static final int    Z_DOWNLOAD_REASON_PAUSED_TO_RETRY  		=3;		
	private static final int    Z_DOWNLOAD_REASON_ERROR_UNKNOWN         =1000;
	private static final int    Z_DOWNLOAD_REASON_ERROR_UNHANDLED_HTTP_CODE = 1001;
	private static final int    Z_DOWNLOAD_REASON_ERROR_HTTP_DATA_ERROR       = 1002;
	private static final int    Z_DOWNLOAD_REASON_ERROR_TOO_MANY_REDIRECTS    = 1003;
	private static final int    Z_DOWNLOAD_REASON_ERROR_FILE_ERROR            = 1004;
	private static final int    Z_DOWNLOAD_REASON_ERROR_INSUFFICIENT_SPACE    = 1005;
	private static final int    Z_DOWNLOAD_REASON_ERROR_FILE_ALREADY_EXISTS   = 1006;
	private static final int    Z_DOWNLOAD_REASON_ERROR_DEVICE_NOT_FOUND      = 1007;
	private static final int    Z_DOWNLOAD_REASON_ERROR_CANNOT_RESUME         = 1008;


	/**
	 * Each query value is a distinct bit, so several fields can be asked for in one mask, e.g.
	 * STATUS | REASON | ID = 0x13.
	 */
	private static final int    _ZP_DOWNLOAD_QUERY_STATUS                     = 1;
	private static final int	_ZP_DOWNLOAD_QUERY_REASON                     = 2;
	private static final int    _ZP_DOWNLOAD_QUERY_ID                         = 0x10;
	private static final int    _ZP_DOWNLOAD_QUERY_BYTES_SO_FAR               = 0x20;
	private static final int    _ZP_DOWNLOAD_QUERY_TOTAL_BYTES                = 0x40;
	private static final int    _ZP_DOWNLOAD_QUERY_MTIMESTAMP                 = 0x80;
	private static final int    _ZP_DOWNLOAD_QUERY_URI                        = 0x100;
	private static final int	_ZP_DOWNLOAD_QUERY_TITLE					  = 0x200;
	private static final int	_ZP_DOWNLOAD_QUERY_DESCRIPTION                = 0x400;
	private static final int	_ZP_DOWNLOAD_QUERY_LOCAL_URI                  = 0x800;
	private static final int	_ZP_DOWNLOAD_QUERY_LOCAL_FILENAME             = 0x1000;

	/**
	 * Request options, also distinct bits; TITLE is 0x10 and DESCRIPTION is 0x20, so their
	 * declaration order does not follow their values.
	 */
	private static final int	_ZP_DOWNLOAD_REQUEST_NETWORKTYPE                = 0x1;
	private static final int	_ZP_DOWNLOAD_REQUEST_DESCRIPTION                = 0x20;
	private static final int	_ZP_DOWNLOAD_REQUEST_TITLE                      = 0x10;
	private static final int	_ZP_DOWNLOAD_REQUEST_ALLOWROAMING               = 0x2;
	private static final int	_ZP_DOWNLOAD_REQUEST_DEST_URI                   = 0x40;
	private static final int	_ZP_DOWNLOAD_REQUEST_DEST_EXT_PUBDIR            = 0x200;
	private static final int	_ZP_DOWNLOAD_REQUEST_DEST_EXT_FILEDIR           = 0x400;
	private static final int	_ZP_DOWNLOAD_REQUEST_ADD_HEADER                 = 0x100;

	/**
	 * Plain status codes from 0 to 6, not bits.
	 */
	private static final int	Z_DOWNLOAD_STATUS_SUCCESS               = 0;
	private static final int	Z_DOWNLOAD_STATUS_RUNNING               = 1;
	private static final int	Z_DOWNLOAD_STATUS_PENDING               = 2;
	private static final int	Z_DOWNLOAD_STATUS_PAUSED                = 3;
	private static final int	Z_DOWNLOAD_STATUS_CANCEL                = 4;
	private static final int	Z_DOWNLOAD_STATUS_FAILED                = 5;
	private static final int	Z_DOWNLOAD_STATUS_UNKNOWN               = 6;

	/**
	 * The two network types are bits that can be ORed, e.g. 0x3 for both; the visibility values 0
	 * to 2 are plain codes.
	 */
	private static final int	Z_DOWNLOAD_REQUEST_NETWORK_TYPE_MOBILE          = 0x1;
	private static final int	Z_DOWNLOAD_REQUEST_NETWORK_TYPE_WIFI            = 0x2;
	private static final int	Z_DOWNLOAD_REQUEST_VISIBILITY_HIDDEN            = 0;
	private static final int	Z_DOWNLOAD_REQUEST_VISIBILITY_PROGRESS          = 1;
	private static final int	Z_DOWNLOAD_REQUEST_VISIBILITY_COMPLETED         = 2;
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		// Set first so that the runnable built in showSIP, which copies mThis into mThat, refers
		// to this activity.
		mThis = this;
		/* Get the clipboard service */
		try
		{
			// The old text ClipboardManager is cast from the service; on failure the exception is
			// logged and the field stays null.
			mClipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception caught = " + e.getMessage());
		}
		
		// This runs only if initLicense already assigned a service before this create.
		if (mService != null)
		{
			mService.onCreate(this);
		}

		/* Get and publish command line arguments (if any) */
		Intent lIntent = this.getIntent();
		// getStringArrayExtra gives null when the intent has no "argv" extra, which leaves the
		// defaults unchanged.
		String[] lArgVTemp = lIntent.getStringArrayExtra("argv");
		if (lArgVTemp != null)
		{
			/* Store the used arguments */
			mArgV = lArgVTemp;
			mArgC = mArgV.length;
		}

		// Runs after the arguments are stored, so getArgv and getArgc already hold the intent's
		// values during the base class creation.
		super.onCreate(aSavedInstanceState);
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Get the argument values
	 */	
	public String[] getArgv()
	{
		// Returns the stored array itself, or null when the launch had no arguments.
		return mArgV;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Get the argument count
	 */		
	public int getArgc()
	{
		// The length of the stored array, or 0 when no arguments arrived.
		return mArgC;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void finish()
	{
		// Set before anything else so that a later onPause sees the activity as finishing and does
		// not post the notification again.
		mFinishCalled = true;

		/* Unregister the running notification before calling the base class */
		this.UnregisterRunningNotification();
		
		// The notification is cancelled before the base class finishes.
		super.finish();
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Cancelling an id that was never posted has no effect, so this is harmless after finish
		// has already cancelled it.
		this.UnregisterRunningNotification();

		if (mService != null)
		{
			// The service is told about the destroy only when one was created.
			mService.onDestroy();
		}
		
		super.onDestroy();
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		// Posts the running notification whenever the activity leaves the foreground, unless
		// finish was called.
		this.RegisterRunningNotification();
		
		super.onPause();
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		// Removes the notification as soon as the activity is back in the foreground.
		this.UnregisterRunningNotification();
		
		super.onResume();
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle aOutState)
	{
		// Passes straight through; this class adds nothing to the saved state.
		super.onSaveInstanceState(aOutState);
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onStart()
	{
		// Passes straight through to the superclass.
		super.onStart();
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onStop()
	{
		// Passes straight through to the superclass.
		super.onStop();
		return;
	}

	// --------------------------------------------------------------------------------------------
	private void RegisterRunningNotification()
	{
		/* If the user didn't exit the activity, add a notification */
		if (mFinishCalled == false)
		{
			/* Acquire the specific app. strings */
			int lRes = getResources().getIdentifier(this.getPackageName() + ":drawable/statusbar_icon", null, null);
			// Resources are resolved by the "package:type/name" form; getIdentifier returns 0 when
			// no such resource exists, and that 0 is what the fallbacks below test for.
			int lTitle = getResources().getIdentifier(this.getPackageName() + ":string/statusbar_title", null, null);
			int lDesc = getResources().getIdentifier(this.getPackageName() + ":string/statusbar_desc", null, null);

			/* Fall back to the generic resources */
			if (lRes == 0)
			{
				// Each resource is replaced on its own, so an app may supply a status-bar title
				// but still use the generic icon.
				lRes = getResources().getIdentifier(this.getPackageName() + ":drawable/icon", null, null);
			}
			if (lTitle == 0)
			{
				lTitle = getResources().getIdentifier(this.getPackageName() + ":string/app_name", null, null);
			}
			if (lDesc == 0)
			{
				lDesc = getResources().getIdentifier(this.getPackageName() + ":string/app_desc", null, null);
			}
			
			/* Get the notification manager */
			NotificationManager lNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			/* Construct the notification */
			Notification lNotification = new Notification(lRes, null, 0);
			// FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep the entry from being cleared with the
			// others, and FLAG_AUTO_CANCEL removes it when the user taps it.
			lNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			lNotification.flags |= Notification.FLAG_NO_CLEAR;
			lNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			/* We need to add the pending intent */
			Intent lNotificationIntent = new Intent(this, ZActivity.class);
			// SINGLE_TOP with CLEAR_TOP reuses an existing ZActivity instance and brings it
			// forward instead of stacking a new one.
			lNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
										 Intent.FLAG_ACTIVITY_SINGLE_TOP       |
										 Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			/* Create the pending intent */
			PendingIntent lContentIntent = PendingIntent.getActivity(this, 0, lNotificationIntent, 0);
			
			/* Update the notification info */
			lNotification.setLatestEventInfo(this, this.getResources().getString(lTitle), this.getResources().getString(lDesc), lContentIntent);
			
			/* Send the notification */
			lNotificationManager.notify(APP_RUNNING_NOTIFICATION_ID, lNotification);
		}

		return;
	}
	
	// --------------------------------------------------------------------------------------------
	private void UnregisterRunningNotification()
	{
		/* Get the notification manager and unregister the notification */
		NotificationManager lNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the entry posted under the shared id.
		lNotificationManager.cancel(APP_RUNNING_NOTIFICATION_ID);
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Initialize the license check
	 */
	public int initLicense(String aPublicKey, String aSalt)
	{
		// Replaces any earlier service object, and it gets its onCreate call at once with this
		// activity.
		mService = new ZActivityService(aPublicKey, aSalt);
		mService.onCreate(this);
		return 0;
	}
	
	// --------------------------------------------------------------------------------------------
	public int getServiceStatus()
	{
		// -1 means no service exists; otherwise the service's own status is returned.
		return (mService != null) ? mService.getStatus() : -1;
	}
	
	// --------------------------------------------------------------------------------------------
	public int getServiceErrorCode()
	{
		// Same rule as getServiceStatus: -1 when there is no service.
		return (mService != null) ? mService.getErrorCode() : -1;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Start the license check
	 */		
	public int doServiceCheck()
	{
		// The check starts only when a service exists; the method returns -1 on both paths.
		if (mService != null)
		{
			mService.doCheck();
		}
		
		return -1;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Read the Android ID of the device
	 */		
	public String readSystemVars()
	{
		// Gives the same value as the DEVICE_ID property in getSystemString.
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Register an activity input object
	 */		
	public void setActivityInput(ZActivityInput aInput)
	{
		// The object set here receives the complete and cancel reports from closeSIP and
		// cancelSIP.
		mInput = aInput;
		return;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Show the SIP
	 */		
	public boolean showSIP(int aFlags, String aHintText)
	{
		/* Store the flags and text */
		mSIPFlags = aFlags;
		// Kept in fields because the runnable reads them only when it runs on the UI thread.
		mSIPText = aHintText;
		
		/* Remove the old dialog */
		if (mEditText != null)
		{
			// The old field is dropped without a cancel report, so replacing an open input sends
			// no callback for the old one.
			mEditText = null;
		}		
		if (mAlertDialog != null)
		{
			// After this field is cleared, the old dialog is no longer the current one, and that
			// is what the dismiss listener checks before it cancels.
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		/* Do this on the UI thread! */
		runOnUiThread(new Runnable()
			{
				/* Member variables */
				public ZSystemActivity mThat = ZSystemActivity.this.mThis;
				
				// ------------------------------------------------------------------------
				public void run()
				{
					/* Create the builder */
					AlertDialog.Builder lAlertBuilder = new AlertDialog.Builder(mThat);
			
					/* Create an edit text field */
					mEditText = new EditText(mThat)
					{
						// Editor actions and the back key are consumed on key-down so that they
						// are handled only once, on key-up; other keys edit the text as usual.
						public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
						{
							boolean lReturn = false;
							// FLAG_EDITOR_ACTION marks key events that the input method sends for
							// its action key, such as Done.
							if ((aEvent.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
							{
								lReturn = true;
							}
							else if (aKeyCode == KeyEvent.KEYCODE_BACK)
							{
								lReturn = true;
							}
							else
							{
								lReturn = super.onKeyDown(aKeyCode, aEvent);
							}
							
							return lReturn;
						}
						public boolean onKeyUp(int aKeyCode, KeyEvent aEvent)
						{
							boolean lReturn = false;
							// An editor action completes the input and reports the text, while
							// back cancels it; both return true so the dialog does not also react
							// to the key.
							if ((aEvent.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
							{
								/* Signal the parent that we are done */
								mThat.closeSIP();
								lReturn = true;
							}
							else if (aKeyCode == KeyEvent.KEYCODE_BACK)
							{
								// Back cancels the input here because the dialog would otherwise
								// receive it.
								mThat.cancelSIP();
								lReturn = true;
							}
							else
							{
								lReturn = super.onKeyUp(aKeyCode, aEvent);
							}
							return lReturn;
						} 
					};

					/* Set the SIP type */
					if ((mSIPFlags & ZPTEXTINPUT_FLAG_NUMERIC) != 0)
					{
						// The numeric bit replaces the default text input class with the number
						// class.
						mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					// Single-line unless the multi-line bit is set, e.g. flags 0x1 give a
					// single-line field and 0x9 a multi-line one.
					if ((mSIPFlags & ZPTEXTINPUT_FLAG_MULTI_LINE) != 0)
					{
						mEditText.setSingleLine(false);
					}
					else
					{
						mEditText.setSingleLine(true);
					}
					// The caller's hint text is shown while the field is empty.
					mEditText.setHint(mSIPText);

					/* Set the view and show the alert dialog */
					lAlertBuilder.setView(mEditText);
					// The dialog is built with the edit field as its only content and no buttons.
					mAlertDialog = lAlertBuilder.create();
					
					/* If a password or PIN is to be used, set the transformation method */
					if ((mSIPFlags & ZPTEXTINPUT_FLAG_PASSWORD) != 0)
					{
						// Characters are masked; this is applied to the field before the dialog is
						// shown.
						TransformationMethod lTransform = new PasswordTransformationMethod();
						mEditText.setTransformationMethod(lTransform);
					}
					
					/* Add a listener to hide the SIP */
					mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								// Runs for every dismissal, whether from closeSIP, cancelSIP or a
								// touch outside, so the keyboard is always hidden.
								InputMethodManager lManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								lManager.hideSoftInputFromWindow(ZSystemActivity.this.getWindow().getDecorView().getWindowToken(), 0);
								// A dialog that is still the current one was dismissed some other
								// way, such as a touch outside it, and counts as cancelled.
								if (dialog == mAlertDialog)
								{
									// cancelSIP reports only while mEditText is still set, so a
									// dialog already closed through closeSIP or cancelSIP produces
									// no second report.
									mThat.cancelSIP();
								}
							}
						});					
					
					// The dialog is shown before focus is requested, so the field is attached to a
					// window when it takes focus.
					mAlertDialog.show();
					// Focus is requested in both normal and touch mode so that the field has focus
					// whichever mode the device is in.
					mEditText.requestFocus();
					mEditText.requestFocusFromTouch();
					
					/* Show the SIP */
					InputMethodManager lManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// SHOW_FORCED raises the keyboard without a tap on the field; close, cancel
					// and the dismiss listener hide it again.
					lManager.showSoftInput(mThat.getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);

					return;
				}
			});

		// Returns true at once; the dialog appears only when the runnable runs on the UI thread.
		return true;
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Close the SIP
	 */	
	public boolean closeSIP()
	{
		/* Force to hide the SIP */
		InputMethodManager lManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// With no open input there is no window token to use, so nothing is hidden.
		if (mEditText != null)
		{
			lManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		
		/* Take the entered text and drop the edit field */
		boolean lStored = false;
		String lTextCopy = "";
		if (mEditText != null)
		{
			// The text is read before the field is dropped.
			lTextCopy = mEditText.getText().toString();
			// Clearing the field before the dialog is dismissed means the dismiss listener's
			// cancelSIP finds no field and sends nothing.
			mEditText = null;
			lStored = true;
		}		
		if (mAlertDialog != null)
		{
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		/* Now send the signal to the parent (1 = finished) */
		if (mInput != null && lStored == true)
		{
			// Reported only for an input that was open, so a second closeSIP, or one made with no
			// dialog, calls nothing.
			mInput.onTextInput(lTextCopy, ZActivityInput.TEXTINPUT_FLAG_ACTION_COMPLETE);
		}
		
		// Returns true whether or not anything was reported.
		return true;
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Cancel the SIP
	 */	
	public boolean cancelSIP()
	{
		/* Force to hide the SIP */
		InputMethodManager lManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard only when an input is open, as in closeSIP.
		if (mEditText != null)
		{
			lManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		
		/* Drop the edit field without keeping its text */
		boolean lStored = false;
		if (mEditText != null)
		{
			// Cleared before the dismiss so that the listener's own cancelSIP call does not report
			// a second time.
			mEditText = null;
			lStored = true;
		}		
		if (mAlertDialog != null)
		{
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		/* Now, send the signal back that the input was cancelled (2 = cancel) */
		if (mInput != null && lStored == true)
		{
			// A cancel always reports an empty string, whatever had been typed.
			mInput.onTextInput("", ZActivityInput.TEXTINPUT_FLAG_ACTION_CANCEL);
		}
		
		return true;
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Check if the SIP is active
	 */		
	public boolean isSIPActive()
	{
		// This stays false between showSIP returning and its runnable creating the field, and
		// becomes false again once close or cancel runs.
		return (mEditText != null);
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Get a system string
	 */		
	public String getSystemString(int aId)
	{
		// Ids that no case handles leave this null.
		String lReturn = null;
		
		switch (aId)
		{
			case Z_SYSTEM_PROPERTY_OS_NAME          : lReturn = "android"; break;
			case Z_SYSTEM_PROPERTY_OS_VERSION_NUMBER:
			{
				// API level as a decimal string, e.g. 10 gives "10".
				int lVersion = android.os.Build.VERSION.SDK_INT;
				lReturn = "" + lVersion;
				break;
			}
			case Z_SYSTEM_PROPERTY_OS_VERSION_NAME:
			{
				int lVersion = android.os.Build.VERSION.SDK_INT;
				// The listed API codes map to their names; any other level, newer ones included,
				// falls to the final "gingerbread".
				lReturn = (lVersion == android.os.Build.VERSION_CODES.CUPCAKE             ? "cupcake"       :
		                   lVersion == android.os.Build.VERSION_CODES.DONUT               ? "donut"         :
		                   lVersion == android.os.Build.VERSION_CODES.ECLAIR              ? "eclair"        :
		                   lVersion == android.os.Build.VERSION_CODES.ECLAIR_0_1          ? "eclair_0_1"    :
		                   lVersion == android.os.Build.VERSION_CODES.ECLAIR_MR1          ? "eclair_mr1"    :
		                   lVersion == android.os.Build.VERSION_CODES.FROYO               ? "froyo"         :
		                   lVersion == android.os.Build.VERSION_CODES.GINGERBREAD         ? "gingerbread"   :
					       lVersion == android.os.Build.VERSION_CODES.GINGERBREAD_MR1     ? "gingerbread_mr1"    :
					       lVersion == android.os.Build.VERSION_CODES.HONEYCOMB           ? "honeycomb"     : 		                                        		                                        
					       "gingerbread");
				break;
			}
			case Z_SYSTEM_PROPERTY_APPLICATION_ID       :
			{
				// The package name serves as the application id.
				lReturn = this.getPackageName();
				break;
			}
			case Z_SYSTEM_PROPERTY_APPLICATION_VERSION  :
			{
				try
				{
					// getPackageInfo throws when the package is not found; the catch leaves the
					// result null.
					PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);				
					// versionCode as a decimal string, e.g. 12 gives "12".
					lReturn = ((info == null) ? null : "" + info.versionCode);
				}
				catch (Exception e)
				{
				}
				break;
			}
			case Z_SYSTEM_PROPERTY_APPLICATION_VERSION_NAME  :
			{
				try
				{
					PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);				
					// versionName as given in the package, with no conversion.
					lReturn = ((info == null) ? null : info.versionName);
				}
				catch (Exception e)
				{
				}
				break;
			}
			case Z_SYSTEM_PROPERTY_DEVICE_ID            :
			{
				// Same source as readSystemVars.
				lReturn = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
				break;
			}
			case Z_SYSTEM_PROPERTY_DEVICE_MANUFACTURE_NAME    :
			{
				// Build constants are returned as they are.
				lReturn = android.os.Build.MANUFACTURER;
				break;
			}
			case Z_SYSTEM_PROPERTY_DEVICE_MODEL_NAME          :
			{
				lReturn = android.os.Build.MODEL;
				break;
			}
			case Z_SYSTEM_PROPERTY_DEVICE_PRODUCT_NAME:
			{
				lReturn = android.os.Build.PRODUCT;
				break;
			}
			case Z_SYSTEM_PROPERTY_DEVICE_BRANDING_NAME:
			{
				lReturn = android.os.Build.BRAND;
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_DEVICE_ID:
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            // Every telephony case returns null when the telephony service is unavailable.
	            lReturn = ((lTel == null) ? null : lTel.getDeviceId());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_NETWORK_COUNTRY_CODE     :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getNetworkCountryIso());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR         :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getNetworkOperator());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR_NAME    :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getNetworkOperatorName());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_TYPE                     :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            if (lTel == null) lReturn = null;
	            else
	            {
	            	int lType = lTel.getPhoneType();
	            	// Only GSM and CDMA are named; any other phone type gives null.
	            	lReturn = ((lType == TelephonyManager.PHONE_TYPE_GSM ? "gsm" : (lType == TelephonyManager.PHONE_TYPE_CDMA ? "cdma" : null)));
	            }
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_SIM_COUNTRY_CODE         :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getSimCountryIso());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR             :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getSimOperator());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR_NAME        :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            lReturn = ((lTel == null) ? null : lTel.getSimOperatorName());
				break;
			}
			case Z_SYSTEM_PROPERTY_PHONE_NETWORK_TYPE             :
			{
	            TelephonyManager lTel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            if (lTel == null) lReturn = null;
	            else
	            {
	            	int lType = lTel.getNetworkType();
	            	// Types not listed give null, e.g. NETWORK_TYPE_LTE gives null.
	            	lReturn = (lType == TelephonyManager.NETWORK_TYPE_GPRS   ? "gprs"  :
	            	           lType == TelephonyManager.NETWORK_TYPE_EDGE   ? "edge"  :
	            	           lType == TelephonyManager.NETWORK_TYPE_UMTS   ? "umts"  :
	            	           lType == TelephonyManager.NETWORK_TYPE_HSDPA  ? "hsdpa" :
	            	           lType == TelephonyManager.NETWORK_TYPE_HSUPA  ? "hsupa" :
	            	           lType == TelephonyManager.NETWORK_TYPE_HSPA   ? "hspa"  :
	            	           lType == TelephonyManager.NETWORK_TYPE_CDMA   ? "cdma"  :
	            	           lType == TelephonyManager.NETWORK_TYPE_EVDO_0 ? "evdo0" :
	            	           lType == TelephonyManager.NETWORK_TYPE_EVDO_A ? "evdoa" :
	            	           lType == TelephonyManager.NETWORK_TYPE_EVDO_B ? "evdob" :
	            	           lType == TelephonyManager.NETWORK_TYPE_1xRTT  ? "1xrtt" :
	            	           null);
	            }
				break;
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_DPI_X:
			{
				DisplayMetrics lMetrics = new DisplayMetrics();
				// A fresh DisplayMetrics is filled on each call, so the value reflects the display
				// at the time of the call.
				this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
				// Text of a float, e.g. 160 dpi gives "160.0".
				lReturn = "" + lMetrics.xdpi;
				break;
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_DPI_Y:
			{
				DisplayMetrics lMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
				lReturn = "" + lMetrics.ydpi;
				break;
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_WIDTH_PIXELS:
			{
				DisplayMetrics lMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
				lReturn = "" + lMetrics.widthPixels;
				break;
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_HEIGHT_PIXELS:
			{
				DisplayMetrics lMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
				lReturn = "" + lMetrics.heightPixels;
				break;
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_DENSITY             :
			{
				DisplayMetrics lMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(lMetrics);
				// The density scale as text, e.g. a 240-dpi display gives "1.5".
				lReturn = "" + lMetrics.density;
				break;
			}			
			case Z_SYSTEM_PROPERTY_SCREEN_ALWAYS_ON:
			{
				View lDecorView = getWindow().getDecorView();
				// Reads the keep-screen-on flag of the decor view; no decor view counts as
				// "false".
				lReturn =  (lDecorView != null && lDecorView.getKeepScreenOn()) ? "true" : "false";
				break;
			}
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME     :
			{
				AudioManager lAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// Current music-stream volume level as a decimal string.
				lReturn = (lAudioManager == null ? null : "" + lAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				break;
			}
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_MAX:
			{
				AudioManager lAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// Highest music-stream level; setSystemString expects values between 0 and this
				// number.
				lReturn = (lAudioManager == null ? null : "" + lAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				break;				
			}
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_STEP:
			{
				AudioManager lAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// Volume moves one level at a time, so the step is "1" whenever an audio manager
				// exists.
				lReturn = (lAudioManager == null ? null : "1");	
				break;				
			}				
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_CHANGE_VISUALIZED:
			{
				// Gives "true" or "false" from mVolumeChangeVisualize.
				lReturn = (mVolumeChangeVisualize == true ? "true" : "false");
				break;				
			}	
			case Z_SYSTEM_PROPERTY_SYSTEM_TIME_FORMAT:
			{
				// Gives "24" when the user chose 24-hour time, otherwise "12".
				lReturn = "" + (android.text.format.DateFormat.is24HourFormat(this) ? 24 : 12);
				break;	
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_MAX_WIDTH:
			{
				// Width of the default display in pixels at the time of the call.
				lReturn = "" + this.getWindowManager().getDefaultDisplay().getWidth();
				break;	
			}
			case Z_SYSTEM_PROPERTY_DISPLAY_MAX_HEIGHT:
			{
				lReturn = "" + this.getWindowManager().getDefaultDisplay().getHeight();
				break;	
			}
			case Z_SYSTEM_PROPERTY_SYSTEM_DATE_FORMAT:
			{
				// The date-order characters become a string, e.g. {'d','M','y'} becomes "dMy".
				lReturn = new String(android.text.format.DateFormat.getDateFormatOrder(this));
				break;	
			}
			case Z_SYSTEM_PROPERTY_APPLICATION_DISPLAY_NAME:
			{
				int lTitle = getResources().getIdentifier(this.getPackageName() + ":string/app_name", null, null);
				// The app_name string resource must exist for this case to return text.
				lReturn = this.getString(lTitle);
				break;
			}
			case Z_SYSTEM_PROPERTY_APPLICATION_DISPLAY_DESCRIPTION:
			{
				int lDesc = getResources().getIdentifier(this.getPackageName() + ":string/app_desc", null, null);
				// The app_desc string resource must exist for this case to return text.
				lReturn = this.getString(lDesc);
				break;
			}			
		}
		
		return lReturn;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * \brief Set a system string
	 */	
	@Override
	public boolean setSystemString(int aId, String aValue)
	{
		// Only the volume cases and the superclass can set this to true.
		boolean lReturn = false;
		
		switch (aId)
		{
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME:
			{
				AudioManager lAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if (lAudioManager == null)
				{
					lReturn = false;					
				}
				else
				{
					// aValue must parse as an integer, e.g. "7" sets level 7; FLAG_SHOW_UI shows
					// the volume panel only while visualizing is on.
					lAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(aValue), (mVolumeChangeVisualize == true ? AudioManager.FLAG_SHOW_UI : 0));
					lReturn = true;
				}
				break;
			}
			case Z_SYSTEM_PROPERTY_SYSTEM_VOLUME_CHANGE_VISUALIZED:
			{
				// aValue must not be null; after trimming, "true" in any case or "1" turns
				// visualizing on, and anything else, such as "yes", turns it off.
				String lParseString = aValue.trim();
				if (lParseString.equalsIgnoreCase("true") == true || lParseString.equals("1") == true)
				{
					mVolumeChangeVisualize = true;
				}
				else
				{
					mVolumeChangeVisualize = false;
				}
				
				lReturn = true;
				break;
			}
			// Ids not handled here go to the superclass, whose result is returned unchanged.
			default: lReturn = super.setSystemString(aId, aValue);
		}
		
		return lReturn;
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected boolean ShouldStartNativeEntry()
	{
		// Leaves the choice of whether to start the native entry to the superclass.
		return super.ShouldStartNativeEntry();
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	protected void StartNativeEntry()
	{
		// Starts the native entry through the superclass with no added steps.
		super.StartNativeEntry();
		return;
	}
}
