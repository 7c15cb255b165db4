/*
 * Hosts a native library inside an Android activity. onCreate loads the shared library named in
 * the manifest meta-data and creates a native activity object whose integer handle is kept in
 * mZsystemThis. Every lifecycle, surface, layout and focus callback is then forwarded to native
 * code with that handle. Touch and key events go to mInput, with Android pointer IDs mapped to
 * small per-device slot IDs. createView, setWindowFormat, setWindowLayout, setOrientation and
 * setSystemString store values and flags in fields, post a ZActivityUIRunnable to the UI thread
 * and block on a condition; OnUIRun then applies the flags there. lockSurface and unlockSurface
 * work as a pair: the caller draws into a bitmap, which is then copied onto the SurfaceView's
 * canvas.
 */
package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own surface callback, global layout listener and UI-thread runner, so the views it
 * builds and the runnables it posts all route back into this one object.
 */
public class ZPlatformActivity extends Activity implements SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener, ZActivityUIRunnable.ZActivityUIRunner
{
    /* Constructor:  */
    public ZPlatformActivity()
    {
        super();

        // Two rows, one per touch device, with 256 entries each. Row 0 is the touch screen and row
        // 1 the touchpad. Entries start at 0 and only become the invalid marker in onCreate, so
        // touch handling relies on onCreate having run first.
        mTouchDown = new int[ZPlatformActivity.mNumberTouchDevices][ZPlatformActivity.mTouchPoolSize];
        mTouchID = new boolean[ZPlatformActivity.mNumberTouchDevices][ZPlatformActivity.mTouchPoolSize];

        mLocation = new int[2];
        mLastContentX = 0;
        mLastContentY = 0;
        mLastContentWidth = 0;
        mLastContentHeight = 0;

        // RGB_565 and landscape are the defaults CreateGLView applies until createView,
        // setWindowFormat, setOrientation or surfaceChanged replace them.
        mWindowFormat = PixelFormat.RGB_565;
        mWindowWidth = 0;
        mWindowHeight = 0;
        mWindowOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        mThis = null;

        mFramebufferBitmap = null;
        mFramebufferCanvas = null;
        mFramebufferIsLocked = false;

        /* Set default values for LEGACY parameters: */
        mMotionEventHasGetSource = false;
        // Handed to native code in onCreate through JNI_setTouchpadListener; its touches come back
        // into onTouchEventHasGetSource.
        mTouchpadListener = new ZTouchpadListener(this);
    }

    /* Inherited Activity event functions: */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Fallback library base name when the manifest gives none; it becomes libzplatform.so
        // below.
        String LibName = "zplatform";
        try
        {
            // Reads the activity's own manifest entry with its meta-data. A lookup failure throws
            // and lands in the catch below, while missing meta-data or a missing key just keeps
            // the default name.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);

            if(activityInfo.metaData != null)
            {
                String libName = activityInfo.metaData.getString(ZPlatformActivity.META_DATA_JNI_LIB_NAME);

                if(libName != null)
                {
                    LibName = libName;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "No activity library name in manifest: " + ex.getMessage());

            // Each early exit calls super.onCreate before finish, because Android throws if an
            // activity's onCreate returns without calling the superclass method.
            super.onCreate(savedInstanceState);

            this.finish();

            return;
        }

        // With the default name this yields libzplatform.so, which LoadLibrary looks for first in
        // the app's lib directory and then in /system/lib.
        String libraryName = "lib" + LibName + ".so";
        Log.d(TAG, "library=" + libraryName);

        if(LoadLibrary(libraryName) == false)
        {
            Log.e(TAG, "Activity library(" + libraryName + ") failed to load");

            super.onCreate(savedInstanceState);

            this.finish();

            return;
        }

        // Marks every slot of both devices free. This must come before any touch event, since the
        // zero-filled tables from the constructor would read as pointers holding slot 0.
        for(int device = 0; device < ZPlatformActivity.mNumberTouchDevices; device++)
        {
            for(int id = 0; id < ZPlatformActivity.mTouchPoolSize; id++)
            {
                mTouchDown[device][id] = ZPlatformActivity.mTouchDownInvalid;
                mTouchID[device][id] = false;
            }
        }

        getWindow().getDecorView().setKeepScreenOn(true);

        /* Check if getSource() is supported: */
        Method[] methods = MotionEvent.class.getMethods();
        // getMethods lists public methods including inherited ones, so the flag is set if
        // MotionEvent or any superclass exposes a method named getSource. onTouchEvent passes the
        // flag on to decide whether the event source is read.
        for(int i = 0; i < methods.length; i++)
        {
            /* Check for method name "getSource": */
            if("getSource".equals(methods[i].getName()))
            {
                mMotionEventHasGetSource = true;
                break;
            }
        }

        if(mMotionEventHasGetSource)
        {
            Log.i(TAG, "MotionEvent has getSource()!");
        }
        else
        {
            Log.i(TAG, "MotionEvent does NOT have getSource()!");
        }

        /* Log the application paths: */
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        if(applicationInfo != null)
        {
            if(applicationInfo.sourceDir != null)
            {
                Log.d(TAG, "sourceDir="+applicationInfo.sourceDir);
            }

            if(applicationInfo.publicSourceDir != null)
            {
                Log.d(TAG, "publicSourceDir="+applicationInfo.publicSourceDir);
            }

            if(applicationInfo.processName != null)
            {
                Log.d(TAG, "processName="+applicationInfo.processName);
            }

            if(applicationInfo.dataDir != null)
            {
                Log.d(TAG, "dataDir="+applicationInfo.dataDir);
            }
        }

        Log.d(TAG, "PackageName=" + getPackageName());

        /* Initialize the activity: */
        mZsystemThis = JNI_InitializeActivity("/data/data/" + getPackageName(), "/sdcard/Android/data/" + getPackageName(), getPackageName(), getAssets());
        // The storage paths are built from the package name; package a.b gives /data/data/a.b and
        // /sdcard/Android/data/a.b. A zero handle means native initialization failed, and since
        // every later native call takes this handle, the activity is finished instead.
        if(mZsystemThis == 0)
        {
            Log.e(TAG, "JNI_InitializeActivity returned 0, exit");

            super.onCreate(savedInstanceState);

            this.finish();

            return;
        }

        byte[] savedState = null;
        int savedStateSize = 0;

        // These bytes are the ones JNI_onSaveInstanceState returned and onSaveInstanceState stored
        // under SAVED_STATE_KEY. With no bundle or no entry, native code gets null and size 0.
        if(savedInstanceState != null)
        {
            savedState = savedInstanceState.getByteArray(ZPlatformActivity.SAVED_STATE_KEY);
            if(savedState != null)
            {
                savedStateSize = savedState.length;
            }
        }


        // Native onCreate receives the saved state before super.onCreate runs.
        JNI_onCreate(mZsystemThis, savedState, savedStateSize);

        super.onCreate(savedInstanceState);

        JNI_setTouchpadListener(mZsystemThis, mTouchpadListener);

        // A subclass can override ShouldStartNativeEntry to return false and call StartNativeEntry
        // itself later; by default the native entry is triggered as the last step of onCreate.
        if(ShouldStartNativeEntry() == true)
        {
            StartNativeEntry();
        }
    }
    /**
     * Records the pixel format and orientation, sets mRecreateView and waits while OnUIRun removes
     * the old view and builds a new one through CreateGLView, which applies both values. For
     * example, 3 maps to reverse landscape, while an unknown value maps to
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public void createView(int orientation, int format)
    {
        mWindowFormat = format;

        int windowOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        /* Map the Z-System orientation to the Android orientation: */
        switch(orientation)
        {
            case Z_DISPLAY_ORIENTATION_LANDSCAPE:
            {
                windowOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                break;
            }

            case Z_DISPLAY_ORIENTATION_PORTRAIT:
            {
                windowOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                break;
            }

            case Z_DISPLAY_ORIENTATION_LANDSCAPE_REVERSED:
            {
                windowOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                break;
            }

            case Z_DISPLAY_ORIENTATION_PORTRAIT_REVERSED:
            {
                windowOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                break;
            }

            default:
            {
                break;
            }
        }

        // Only stored here; CreateGLView applies it when OnUIRun rebuilds the view.
        mWindowOrientation = windowOrientation;

        mRecreateView = true;

        // The lock is taken before posting. awaitUninterruptibly releases it while waiting and
        // takes it back before returning, and the finally block releases it on every path.
        Lock syncLock = new ReentrantLock();
        Condition syncCondition = syncLock.newCondition();
        syncLock.lock();

        ZActivityUIRunnable activityUIRunnable = new ZActivityUIRunnable(this, syncLock, syncCondition);

        /* Run on the UI thread and wait for completion: */
        try
        {
            runOnUiThread(activityUIRunnable);
            syncCondition.awaitUninterruptibly();
        }
        catch (Exception ex)
        {
            Log.i(TAG, "ZPlatformActivity::createView() : " + ex.toString());
        }
        finally
        {
            syncLock.unlock();
        }
    }
    /**
     * Builds a fresh SurfaceView on each call, from onStart and from OnUIRun when mRecreateView is
     * set, and applies the stored orientation and format. Any earlier view must already have been
     * detached, by onStop or by OnUIRun. The mLast* layout values are not reset, so a new view
     * with the same position and size as the last one triggers no JNI_onLayoutChanged.
     */
    public void CreateGLView()
    {
        mGLView = new ZPlatformActivityGLView(this);

        mGLViewSurfaceHolder = mGLView.getHolder();

        /* Tell the SurfaceView to set the buffer size from the layout: */
        mGLViewSurfaceHolder.setSizeFromLayout();

        setRequestedOrientation(mWindowOrientation);

        getWindow().setFormat(mWindowFormat);

        // Registering this activity routes surfaceCreated, surfaceChanged and surfaceDestroyed of
        // the new view back here.
        mGLViewSurfaceHolder.addCallback(this);

        setContentView(mGLView);

        mGLView.requestFocus();
        mGLView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mGLView.setKeepScreenOn(true);
    }

    /**
     * Setting mDestroyed first stops the guarded callbacks (configuration, memory, focus, layout,
     * surface) from reaching native code during teardown; the surface-destroyed notice is sent
     * directly just below. The handle goes to JNI_onDestroy and JNI_TerminateActivity and is then
     * zeroed, so nothing may use it afterwards.
     */
    @Override protected void onDestroy()
    {
        /* Mark activity as destroyed so that no further event functions are forwarded to native code: */
        mDestroyed = true;

        // With the holder cleared, lockSurface and unlockSurface only log and return null or false
        // from here on.
        mGLViewSurfaceHolder = null;

        JNI_onSurfaceDestroyed(mZsystemThis);

        super.onDestroy();

        JNI_onDestroy(mZsystemThis);

        JNI_TerminateActivity(mZsystemThis);

        mZsystemThis = 0;
    }
    @Override protected void onPause()
    {
        super.onPause();

        JNI_onPause(mZsystemThis);
    }
    @Override protected void onResume()
    {
        super.onResume();

        JNI_onResume(mZsystemThis);
    }
    /**
     * Native code supplies the state as bytes. A null result leaves the bundle without the key,
     * which the next onCreate treats as no saved state.
     */
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        byte[] savedState = JNI_onSaveInstanceState(mZsystemThis);
        if(savedState != null)
        {
            /* Store the state into the Bundle: */
            outState.putByteArray(ZPlatformActivity.SAVED_STATE_KEY, savedState);
        }
    }
    /**
     * A new view is built on every start, pairing with onStop, which detaches the previous one.
     */
    @Override protected void onStart()
    {
        super.onStart();

        CreateGLView();

        JNI_onStart(mZsystemThis);
    }
    /**
     * The view is detached here but mGLView still refers to it, which is why OnUIRun checks for a
     * null parent before removing it.
     */
    @Override protected void onStop()
    {
        super.onStop();

        if(mGLView != null)
        {
            ViewGroup parent = (ViewGroup)mGLView.getParent();

            parent.removeView(mGLView);
        }

        JNI_onStop(mZsystemThis);
    }
    /**
     * Guarded by mDestroyed so nothing reaches native code once onDestroy has begun; onPause,
     * onResume, onStart and onStop forward without this check.
     */
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(mDestroyed == false)
        {
            JNI_onConfigurationChanged(mZsystemThis);
        }
    }
    @Override public void onLowMemory()
    {
        super.onLowMemory();

        if(mDestroyed == false)
        {
            JNI_onLowMemory(mZsystemThis);
        }
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(mDestroyed == false)
        {
            JNI_onWindowFocusChanged(mZsystemThis, hasFocus);
        }
    }

    /* Inherited Activity touch event functions: */
    @Override public boolean onTouchEvent(MotionEvent evt)
    {
        /* Delegate to the source-aware handler: */
        return onTouchEventHasGetSource(evt, mMotionEventHasGetSource);
    }
    /**
     * Turns one MotionEvent into onTouchDown, onTouchMove or onTouchUp calls on mInput, keyed by
     * device and by a slot from getTouchID rather than by Android's pointer ID. mTouchDown maps
     * each pointer ID to its slot, and mTouchID marks which slots are taken. For example, fingers
     * with pointer IDs 0 and 1 get slots 0 and 1; when the first lifts, slot 0 is freed and the
     * next down reuses it. Returns false when mInput is null or the pointer index is out of range.
     */
    public boolean onTouchEventHasGetSource(MotionEvent evt, boolean hasGetSource)
    {
        int action = evt.getAction();
        int pointerCount = evt.getPointerCount();

        // Device 1 is chosen only when the caller reports getSource() as usable and the event
        // comes from the touchpad. The caller's flag is used instead of mMotionEventHasGetSource,
        // so the touchpad listener can force the check on.
        int device = 0;
        int id = 0;
        int index = 0;

        /* Determine the pointer index and ID of the action: */
        switch(action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            {
                // For action 0x0105 the masked action is ACTION_POINTER_DOWN (5) and the index is
                // (0x0105 & 0xff00) >> 8 = 1, the second pointer in the event.
                index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if(index >= pointerCount)
                {
                    // An index past the pointer count is rejected before getPointerId could read
                    // it.
                    return false;
                }

                id = evt.getPointerId(index);

                break;
            }

            default:
            {
                // For DOWN, UP, MOVE and CANCEL the first pointer stands for the action; MOVE and
                // CANCEL then loop over all pointers themselves.
                index = 0;
                id = evt.getPointerId(0);

                break;
            }
        }

        /* Determine the source touch device: */
        if((hasGetSource) && (evt.getSource() == InputDevice.SOURCE_TOUCHPAD))
        {
            /* The input source is the touchpad: */
            device = 1;
        }
        else
        {
            /* The input source is the touch screen: */
            device = 0;
        }

        boolean processed = false;

        if(mInput != null)
        {
            switch(action & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                {
                    // Only a pointer that holds a slot is released, so an up for a pointer never
                    // seen going down is ignored. The slot is freed before onTouchUp is called,
                    // and the last argument 0 marks a normal release, against 1 for cancel below.
                    int windowId = mTouchDown[device][id];
                    if(windowId != ZPlatformActivity.mTouchDownInvalid)
                    {
                        mTouchID[device][mTouchDown[device][id]] = false;
                        mTouchDown[device][id] = ZPlatformActivity.mTouchDownInvalid;

                        mInput.onTouchUp(device, windowId, (int)evt.getX(index), (int)evt.getY(index), evt.getSize(index), 0);
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                {
                    /* Release every active pointer, reporting the position of the action's pointer: */
                    for(int pointer = 0; pointer < pointerCount; pointer++)
                    {
                        // Runs the same release steps as ACTION_UP for each pointer ID of the
                        // event.
                        int pointerId = evt.getPointerId(pointer);

                        int windowId = mTouchDown[device][pointerId];
                        if(windowId != ZPlatformActivity.mTouchDownInvalid)
                        {
                            mTouchID[device][mTouchDown[device][pointerId]] = false;
                            mTouchDown[device][pointerId] = ZPlatformActivity.mTouchDownInvalid;

                            mInput.onTouchUp(device, windowId, (int)evt.getX(index), (int)evt.getY(index), evt.getSize(index), 1);
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The lowest free slot on this device is taken. That slot, not the pointer ID,
                    // is what onTouchDown and the later move and up calls report.
                    mTouchDown[device][id] = getTouchID(device);
                    mTouchID[device][mTouchDown[device][id]] = true;

                    mInput.onTouchDown(device, mTouchDown[device][id], (int)evt.getX(index), (int)evt.getY(index), evt.getSize(index));

                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    for(index = 0; index < pointerCount; index++)
                    {
                        // Pointers without a slot are skipped, such as one whose down arrived
                        // while mInput was still null.
                        id = evt.getPointerId(index);

                        int windowId = mTouchDown[device][id];
                        if(windowId != ZPlatformActivity.mTouchDownInvalid)
                        {
                            mInput.onTouchMove(device, windowId, (int)evt.getX(index), (int)evt.getY(index), evt.getSize(index));
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }

            // Any event that reaches mInput counts as handled, including actions not listed above.
            processed = true;
        }

        return processed;
    }

    /* Inherited Activity key event functions: */
    @Override public boolean onKeyDown(int keyCode, KeyEvent evt)
    {
        // The key code, the scan code and the Alt state as 1 or 0 go to mInput, and its answer
        // decides whether Android treats the key as consumed. Without mInput the key falls through
        // to default handling.
        if(mInput != null)
        {
            return mInput.onButtonDown(keyCode, evt.getScanCode(), evt.isAltPressed() == true ? 1 : 0);
        }

        return false;
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent evt)
    {
        if(mInput != null)
        {
            // Up events add a cancel flag, 1 when the system cancelled the press, before the Alt
            // flag.
            return mInput.onButtonUp(keyCode, evt.getScanCode(), evt.isCanceled() == true ? 1 : 0, evt.isAltPressed() == true ? 1 : 0);
        }

        return false;
    }

    /* Inherited ViewTreeObserver.OnGlobalLayoutListener event functions: */
    @Override public void onGlobalLayout()
    {
        if(mDestroyed == false)
        {
            // The view's position in the window and its size are compared with the last reported
            // values, which start at zero. A first layout at (0, 48) sized 1080 by 1872 is
            // reported and a later identical pass is not; a view at (0, 0) sized 0 by 0 would
            // never be reported.
            mGLView.getLocationInWindow(mLocation);

            int width = mGLView.getWidth();
            int height = mGLView.getHeight();

            /* Report the layout only when it changed: */
            if((mLocation[0] != mLastContentX) || (mLocation[1] != mLastContentY) || (width != mLastContentWidth) || (height != mLastContentHeight))
            {
                mLastContentX = mLocation[0];
                mLastContentY = mLocation[1];
                mLastContentWidth = width;
                mLastContentHeight = height;

                JNI_onLayoutChanged(mZsystemThis, mLastContentX, mLastContentY, mLastContentWidth, mLastContentHeight);
            }
        }
    }

    /* Inherited SurfaceHolder.Callback event functions: */
    @Override public void surfaceCreated(SurfaceHolder holder)
    {
        // setProcessTouchpadAsPointer runs on every surface creation, outside the mDestroyed
        // check, and always passes true for noPopup.
        if(mDestroyed == false)
        {
            JNI_onSurfaceCreated(mZsystemThis, holder);
        }

        setProcessTouchpadAsPointer(true);
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The format and size Android reports overwrite the requested values.
        // CreateFramebufferBitmap and later setters therefore start from what the surface actually
        // has.
        mWindowFormat = format;
        mWindowWidth = width;
        mWindowHeight = height;

        if(mDestroyed == false)
        {
            JNI_onSurfaceChanged(mZsystemThis, holder, format, width, height);
        }
    }
    @Override public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(mDestroyed == false)
        {
            JNI_onSurfaceDestroyed(mZsystemThis);
        }
    }


    /**
     * A plain SurfaceView subclass; the two-argument constructor matches the form used when a view
     * is inflated from XML.
     */
    class ZPlatformActivityGLView extends SurfaceView
    {
        /* Constructor:  */
        public ZPlatformActivityGLView(Context context)
        {
            super(context);
        }
        public ZPlatformActivityGLView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
    }

    /* Member variables: */
    private boolean mDestroyed;                                                                                                                                                                                 /* Boolean flag if the activity has been already destroyed */
    private ZPlatformActivityGLView mGLView;                                                                                                                                                                    /* Pointer to a view for drawing OpenGL graphics */
    private SurfaceHolder mGLViewSurfaceHolder;                                                                                                                                                                 /* Pointer to a surface holder for drawing OpenGL graphics */
    private int mZsystemThis;                                                                                                                                                                                   /* Pointer to the underlying Z-System activity object */

    private int[][] mTouchDown;                                                                                                                                                                                 /* Array storing mapping from touch IDs to window IDs */
    private boolean[][] mTouchID;                                                                                                                                                                               /* Array storing if a particular touch ID is in use */

    private final int[] mLocation;                                                                                                                                                                              /* Scratch array for getting GLView position */
    private int mLastContentX;                                                                                                                                                                                  /* Last reported GLView x coordinate */
    private int mLastContentY;                                                                                                                                                                                  /* Last reported GLView y coordinate */
    private int mLastContentWidth;                                                                                                                                                                              /* Last reported GLView width */
    private int mLastContentHeight;                                                                                                                                                                             /* Last reported GLView height */

    private int mWindowFormat;                                                                                                                                                                                  /* Current window pixel format */
    private int mWindowWidth;                                                                                                                                                                                   /* Current window width */
    private int mWindowHeight;                                                                                                                                                                                  /* Current window height */
    private int mWindowOrientation;                                                                                                                                                                             /* Current window orientation */
    /**
     * These four flags are set by the waiting setters before they post, and OnUIRun clears each
     * one as it applies the change.
     */
    private boolean mRecreateView;                                                                                                                                                                              /* Flag if the contents of the OpenGL window should be re-created */
    private boolean mChangeWindowOrientation;                                                                                                                                                                   /* Flag if the window orientation should be changed */
    private boolean mChangeWindowFormat;                                                                                                                                                                        /* Flag if the window format should be changed */
    private boolean mChangeWindowLayout;                                                                                                                                                                        /* Flag if the window layout should be changed */

    private Bitmap mFramebufferBitmap;                                                                                                                                                                          /* Pointer to Bitmap object for 2D graphics */
    private Canvas mFramebufferCanvas;                                                                                                                                                                          /* Pointer to Canvas object for 2D graphics */
    /**
     * True between a successful lockSurface and the next unlockSurface.
     */
    private boolean mFramebufferIsLocked;                                                                                                                                                                       /* Flag if the framebuffer is locked */

    private boolean mMotionEventHasGetSource;                                                                                                                                                                   /* Boolean flag if the MotionEvent class has getSource() method */
    ZTouchpadListener mTouchpadListener;                                                                                                                                                                        /* Event listener for touchpad events */

    /**
     * Nothing in this class assigns it; while it is null, touch and key events are not consumed.
     */
    protected ZActivityInput mInput;                                                                                                                                                                            /* Pointer to the input class for Z-System activity */
    protected ZSystemActivity mThis;                                                                                                                                                                            /* Pointer to the Z-System activity class */

    /* Private methods: */
    private boolean CreateFramebufferBitmap(Canvas framebufferCanvas)
    {
        // Any previous bitmap is recycled first, so after a false return mFramebufferBitmap is
        // null. The window format picks the config: RGBA_8888 gives ARGB_8888, RGB_565 gives
        // RGB_565, and any other format fails with no bitmap left. The new bitmap takes the canvas
        // size, for example 1280 by 720.
        Bitmap.Config framebufferBitmapConfig = Bitmap.Config.RGB_565;
        if(mFramebufferBitmap != null)
        {
            mFramebufferBitmap.recycle();
            mFramebufferBitmap = null;
        }

        /* Choose the bitmap configuration matching the window format: */
        if(mWindowFormat == PixelFormat.RGBA_8888)
        {
            framebufferBitmapConfig = Bitmap.Config.ARGB_8888;
        }
        else if(mWindowFormat == PixelFormat.RGB_565)
        {
            framebufferBitmapConfig = Bitmap.Config.RGB_565;
        }
        else
        {
            Log.e(TAG, "CreateFramebufferBitmap() -> Unsupported format");

            return false;
        }

        /* Create a bitmap for storing the buffer: */
        mFramebufferBitmap = Bitmap.createBitmap(framebufferCanvas.getWidth(), framebufferCanvas.getHeight(), framebufferBitmapConfig);
        return mFramebufferBitmap != null;
    }

    /* Native functions: */
    native private int JNI_InitializeActivity(String internalStoragePath, String externalStoragePath, String packageName, AssetManager assetManager);
    /**
     * Every native entry point takes the handle from JNI_InitializeActivity as its first argument;
     * JNI_TerminateActivity is the last to receive it, from onDestroy.
     */
    native private void JNI_TerminateActivity(int zsystemThis);
    native private void JNI_TriggerStart(int zsystemThis);

    native private void JNI_onConfigurationChanged(int zsystemThis);
    native private void JNI_onCreate(int zsystemThis, byte[] savedInstanceState, int savedInstanceStateSize);
    native private void JNI_onDestroy(int zsystemThis);
    native private void JNI_onLayoutChanged(int zsystemThis, int layoutX, int layoutY, int layoutWidth, int layoutHeight);
    native private void JNI_onLowMemory(int zsystemThis);
    native private void JNI_onPause(int zsystemThis);
    native private void JNI_onResume(int zsystemThis);
    native private byte[] JNI_onSaveInstanceState(int zsystemThis);
    native private void JNI_onStart(int zsystemThis);
    native private void JNI_onStop(int zsystemThis);
    native private void JNI_onSurfaceChanged(int zsystemThis, SurfaceHolder holder, int format, int width, int height);
    native private void JNI_onSurfaceCreated(int zsystemThis, SurfaceHolder holder);
    native private void JNI_onSurfaceDestroyed(int zsystemThis);
    native private void JNI_onSurfaceRedrawNeeded(int zsystemThis, SurfaceHolder holder);
    native private void JNI_onWindowFocusChanged(int zsystemThis, boolean hasFocus);

    native private boolean JNI_setTouchpadListener(int zsystemThis, View.OnTouchListener listener);
    /**
     * Receives the parent of the decor view's root view and the noPopup flag from
     * setProcessTouchpadAsPointer; a false result is only logged.
     */
    native private boolean JNI_processTouchpadAsPointer(int zsystemThis, ViewParent rootView, boolean noPopup);

    /* Static variables: */
    protected static final String TAG = "Z-System java-activity";

    private static final int mNumberTouchDevices = 2;                                                                                                                                                           /* Stores the maximum number of touch devices supported by this class (touch screen and touch pad) */
    private static final int mTouchPoolSize = 256;                                                                                                                                                              /* Number of touch IDs per touch device */
    /**
     * 0xffffffff is -1 as a Java int, a value getTouchID never returns because slots start at 0.
     */
    private static final int mTouchDownInvalid = 0xffffffff;                                                                                                                                                    /* Invalid touch ID handle */

    private static final int Z_DISPLAY_ORIENTATION_LANDSCAPE = 0x00000001;                                                                                                                                      /* Landscape orientation of the display */
    private static final int Z_DISPLAY_ORIENTATION_PORTRAIT = 0x00000002;                                                                                                                                       /* Portrait orientation of the display */
    private static final int Z_DISPLAY_ORIENTATION_LANDSCAPE_REVERSED = 0x00000003;                                                                                                                             /* Reversed landscape orientation of the display */
    private static final int Z_DISPLAY_ORIENTATION_PORTRAIT_REVERSED = 0x00000004;                                                                                                                              /* Reversed portrait orientation of the display */

    private static final int Z_SYSTEM_PROPERTY_SCREEN_ALWAYS_ON = 0x0000001b;                                                                                                                                   /* Defines the display always on system property to be set */

    /**
     * Manifest meta-data key that onCreate reads for the library base name.
     */
    private static final String META_DATA_JNI_LIB_NAME = "zsystem.activity.lib_name";
    /**
     * Bundle key under which the native saved state travels from onSaveInstanceState to onCreate.
     */
    private static final String SAVED_STATE_KEY = "zsystem.activity.state";

    /* Derived from ZActivityUIRunnable.ZActivityUIRunner: */
    private class ZSetKeepScreenOn implements ZActivityUIRunnable.ZActivityUIRunner
    {
        private ZPlatformActivity activity = null;                                                                                                                                                              /* Pointer to the owning Z-System activity class */
        private boolean keepScreenOn = false;                                                                                                                                                                   /* Stores the keep screen on value to be set */

        /* Constructor: */
        ZSetKeepScreenOn(ZPlatformActivity Activity, boolean KeepScreenOn)
        {
            activity = Activity;
            keepScreenOn = KeepScreenOn;
        }

    /* Inherited ZActivityUIRunnable.ZActivityUIRunner event functions: */
        @Override public void OnUIRun()
        {
            // Applied to both the decor view and the current GL view; invalidate and requestLayout
            // make the change take effect on the next pass. mGLView is read from the activity when
            // this runs, so a view rebuilt after this object was made is still covered.
            View view = activity.getWindow().getDecorView();
            if(view != null)
            {
                view.setKeepScreenOn(keepScreenOn);
                view.invalidate();
                view.requestLayout();
            }

            if(activity.mGLView != null)
            {
                activity.mGLView.setKeepScreenOn(keepScreenOn);
                activity.mGLView.invalidate();
                activity.mGLView.requestLayout();
            }
        }
    }

    /**
     * Passes the parent of the decor view's root to JNI_processTouchpadAsPointer. A missing root
     * or parent, a false result and any exception, including one from the native call, are only
     * logged.
     */
    private void setProcessTouchpadAsPointer(boolean noPopup)
    {
        try
        {
            /* Get the current root view: */
            View root = getWindow().getDecorView().getRootView();
            if(root != null)
            {
                /* Get a pointer to the view root object: */
                ViewParent rootParent = root.getParent();
                if(rootParent != null)
                {
                    /* Tell native code whether to process the touchpad as a pointer: */
                    if(JNI_processTouchpadAsPointer(mZsystemThis, rootParent, noPopup) == false)
                    {
                        Log.i(TAG, "JNI_processTouchpadAsPointer() returned false");
                    }
                }
                else
                {
                    Log.i(TAG, "Unable to get ViewRoot");
                }
            }
            else
            {
                Log.i(TAG, "Unable to get root View");
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Unable to set processTouchpadAsPointer: " + ex.toString());
        }
    }

    /**
     * Tries the app's own /data/data/<package>/lib directory first and falls back to /system/lib.
     * Throwable is caught because a failed System.load raises UnsatisfiedLinkError, which is an
     * Error rather than an Exception. Returns true as soon as either load succeeds.
     */
    protected boolean LoadLibrary(String libraryName)
    {
        boolean success = false;

        /* At first try to load the library from the application files and if failed to Load it from the system files: */
        String libraryPath = "/data/data/" + getPackageName() + "/lib/" + libraryName;

        try
        {
            System.load(libraryPath);

            success = true;
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Failed to load activity library: " + ex);

            success = false;
        }

        if(!success)
        {
            try
            {
                System.load("/system/lib/" + libraryName);

                success = true;
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "Failed to load activity library: " + ex);

                success = false;
            }
        }

        return success;
    }
    protected boolean ShouldStartNativeEntry()
    {
        /* By default start the main native function immediately: */
        return true;
    }
    /**
     * Must run only after onCreate has set mZsystemThis, since the handle is passed to native
     * code.
     */
    protected void StartNativeEntry()
    {
        JNI_TriggerStart(mZsystemThis);
    }

    private int getTouchID(int device)
    {
        /* Find the first unused touch ID: */
        int id = 0;
        // Scans linearly from 0, so the lowest free slot wins: with slots 0 and 2 held, the result
        // is 1. It relies on fewer than 256 slots being held on that device.
        while(mTouchID[device][id])
        {
            id++;
        }

        return id;
    }

    /* Implementation of ZActivityUIRunner interface: */
    @Override public void OnUIRun()
    {
        /* Check if the view needs to be re-created: */
        if(mRecreateView)
        {
            // OnUIRun handles every pending flag in one pass, in this order: view rebuild,
            // orientation, format, layout, then an invalidate of the current view. Several
            // requests made before the posted runnable runs are applied together. The format and
            // layout steps use mGLViewSurfaceHolder and the last step uses mGLView, so a view must
            // already exist from onStart or from this rebuild.
            mRecreateView = false;

            if(mGLView != null)
            {
                ViewGroup parent = (ViewGroup)mGLView.getParent();

                // After onStop the view is already detached and has no parent.
                if(parent != null)
                {
                    parent.removeView(mGLView);
                }
            }

            // The rebuilt view takes mWindowOrientation and mWindowFormat from CreateGLView, so
            // createView needs neither of the other flags.
            CreateGLView();
        }

        /* Check if the window orientation needs to be changed: */
        if(mChangeWindowOrientation)
        {
            mChangeWindowOrientation = false;

            /* Change the window orientation: */
            setRequestedOrientation(mWindowOrientation);
        }

        /* Check if the window format needs to be changed: */
        if(mChangeWindowFormat)
        {
            mChangeWindowFormat = false;

            getWindow().setFormat(mWindowFormat);
            // Both the window and the surface holder get the format; surfaceChanged then reports
            // the resulting format back into mWindowFormat.
            mGLViewSurfaceHolder.setFormat(mWindowFormat);
        }

        /* Check if the window layout needs to be changed: */
        if(mChangeWindowLayout)
        {
            mChangeWindowLayout = false;

            // setFixedSize replaces the layout-driven size that CreateGLView set with
            // setSizeFromLayout. For example, 640 by 360 gives a buffer of that size, which the
            // SurfaceView scales to fit the view.
            mGLViewSurfaceHolder.setFixedSize(mWindowWidth, mWindowHeight);
        }

        mGLView.invalidate();
    }

    /* Implemented Z-System activity functions: */
    public void setWindowFlags(int flags, int mask)
    {
        // Applied straight to the window, without posting to the UI thread or waiting.
        getWindow().setFlags(flags, mask);
    }
    /**
     * Unlike setOrientation, this posts and waits on every call, even when the format is
     * unchanged.
     */
    public void setWindowFormat(int format)
    {
        mWindowFormat = format;

        mChangeWindowFormat = true;

        Lock syncLock = new ReentrantLock();
        Condition syncCondition = syncLock.newCondition();
        syncLock.lock();

        ZActivityUIRunnable activityUIRunnable = new ZActivityUIRunnable(this, syncLock, syncCondition);

        try
        {
            runOnUiThread(activityUIRunnable);
            syncCondition.awaitUninterruptibly();
        }
        catch (Exception ex)
        {
            Log.i(TAG, "ZPlatformActivity::setWindowFormat() : " + ex.toString());
        }
        finally
        {
            syncLock.unlock();
        }
    }
    public int getWindowFormat()
    {
        return mWindowFormat;
    }
    /**
     * Only stores the size and the flag; the fixed buffer size is set in OnUIRun on the UI thread
     * while this thread waits.
     */
    public void setWindowLayout(int width, int height)
    {
        mWindowWidth = width;
        mWindowHeight = height;

        mChangeWindowLayout = true;

        Lock syncLock = new ReentrantLock();
        Condition syncCondition = syncLock.newCondition();
        syncLock.lock();

        ZActivityUIRunnable activityUIRunnable = new ZActivityUIRunnable(this, syncLock, syncCondition);

        try
        {
            runOnUiThread(activityUIRunnable);
            syncCondition.awaitUninterruptibly();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "ZPlatformActivity::setWindowLayout() : " + ex.toString());
        }
        finally
        {
            syncLock.unlock();
        }
    }
    /**
     * Compares against the currently requested orientation, so a repeated value returns at once
     * without posting. An unrecognized value maps to SCREEN_ORIENTATION_UNSPECIFIED and so clears
     * a fixed orientation. For example, passing 2 while landscape is requested maps to portrait,
     * differs, and is posted.
     */
    public void setOrientation(int orientation)
    {
        int currentOrientation = getRequestedOrientation();
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        /* Map the Z-System orientation to the Android orientation: */
        switch(orientation)
        {
            case Z_DISPLAY_ORIENTATION_LANDSCAPE:
            {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                break;
            }

            case Z_DISPLAY_ORIENTATION_PORTRAIT:
            {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                break;
            }

            case Z_DISPLAY_ORIENTATION_LANDSCAPE_REVERSED:
            {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                break;
            }

            case Z_DISPLAY_ORIENTATION_PORTRAIT_REVERSED:
            {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                break;
            }

            default:
            {
                break;
            }
        }

        /* Change the window orientation: */
        if(currentOrientation != requestedOrientation)
        {
            mWindowOrientation = requestedOrientation;

            mChangeWindowOrientation = true;

            Lock syncLock = new ReentrantLock();
            Condition syncCondition = syncLock.newCondition();
            syncLock.lock();

            ZActivityUIRunnable activityUIRunnable = new ZActivityUIRunnable(this, syncLock, syncCondition);

            try
            {
                runOnUiThread(activityUIRunnable);
                syncCondition.awaitUninterruptibly();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "ZPlatformActivity::setOrientation() : " + ex.toString());
            }
            finally
            {
                syncLock.unlock();
            }
        }
    }
    /**
     * Locks the surface canvas and returns the reusable framebuffer bitmap, recreated when it is
     * missing or its size differs from the canvas, as after a turn from 1280x720 to 720x1280. The
     * caller draws into the bitmap and must then call unlockSurface. Returns null with the lock
     * released when the holder, surface, canvas or bitmap cannot be had.
     */
    public Bitmap lockSurface()
    {
        Bitmap result = null;

        /* Try to lock the surface: */
        if(mGLViewSurfaceHolder == null)
        {
            Log.e(TAG, "lockSurface() -> SurfaceHolder is invalid");
        }
        else
        {
            Surface surface = mGLViewSurfaceHolder.getSurface();
            if(surface == null)
            {
                Log.e(TAG, "lockSurface() -> Surface is invalid");
            }
            else
            {
                try
                {
                    // A null dirty rectangle locks the entire surface.
                    mFramebufferCanvas = surface.lockCanvas(null);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "lockSurface() -> Out of memory");
                }

                if(mFramebufferCanvas == null)
                {
                    Log.e(TAG, "lockSurface() -> Canvas is invalid");
                }
                else
                {
                    mFramebufferIsLocked = true;

                    /* (Re)create the bitmap when missing or of a different size: */
                    if(mFramebufferBitmap == null)
                    {
                        CreateFramebufferBitmap(mFramebufferCanvas);
                    }
                    else if((mFramebufferBitmap.getHeight() != mFramebufferCanvas.getHeight()) || (mFramebufferBitmap.getWidth() != mFramebufferCanvas.getWidth()))
                    {
                        CreateFramebufferBitmap(mFramebufferCanvas);
                    }

                    if(mFramebufferBitmap == null)
                    {
                        // Without a bitmap the canvas is released at once and the locked state
                        // cleared, so the caller gets null and holds no lock.
                        surface.unlockCanvas(mFramebufferCanvas);

                        mFramebufferCanvas = null;
                        mFramebufferIsLocked = false;

                        Log.e(TAG, "lockSurface() -> Bitmap is invalid");
                    }
                    else
                    {
                        result = mFramebufferBitmap;
                    }
                }
            }
        }

        return result;
    }
    /**
     * Returns true only when the bitmap is copied and the frame posted. A missing canvas or bitmap
     * clears the locked state without posting and returns false.
     */
    public boolean unlockSurface()
    {
        boolean result = false;

        /* Try to unlock the surface: */
        if(mGLViewSurfaceHolder == null)
        {
            Log.e(TAG, "unlockSurface() -> SurfaceHolder is invalid");
        }
        else
        {
            Surface surface = mGLViewSurfaceHolder.getSurface();
            if(surface == null)
            {
                Log.e(TAG, "unlockSurface() -> Surface is invalid");
            }
            else if(mFramebufferCanvas == null)
            {
                Log.e(TAG, "unlockSurface() -> Canvas is invalid");

                if(mFramebufferIsLocked == true)
                {
                    mFramebufferIsLocked = false;
                }
            }
            else if(mFramebufferBitmap == null)
            {
                Log.e(TAG, "unlockSurface() -> Bitmap is invalid");

                if(mFramebufferIsLocked == true)
                {
                    surface.unlockCanvas(mFramebufferCanvas);
                    mFramebufferCanvas = null;
                    mFramebufferIsLocked = false;
                }
            }
            else
            {
                // The bitmap is drawn at its own size from the origin, so it fills the canvas
                // because lockSurface sized it to match.
                mFramebufferCanvas.drawBitmap(mFramebufferBitmap, 0.0f, 0.0f, null);

                surface.unlockCanvasAndPost(mFramebufferCanvas);
                mFramebufferIsLocked = false;
                mFramebufferCanvas = null;

                result = true;
            }
        }

        return result;
    }
    /**
     * Only the screen-always-on id is handled; any other id returns false without touching the UI.
     * The trimmed value counts as on when it is true in any letter case or 1: " TRUE " turns it
     * on, while "yes" or "0" turn it off. For this id the method returns true however the wait
     * ends.
     */
    public boolean setSystemString(int id, String newValue)
    {
        boolean result = false;

        switch(id)
        {
            /* Check if the always on property needs to be set: */
            case Z_SYSTEM_PROPERTY_SCREEN_ALWAYS_ON:
            {
                String trimmed = newValue.trim();
                boolean enabled = (trimmed.equalsIgnoreCase("true") || (trimmed.equals("1")));

                ZSetKeepScreenOn setKeepScreenOn = new ZSetKeepScreenOn(this, enabled);

                Lock syncLock = new ReentrantLock();
                Condition syncCondition = syncLock.newCondition();
                syncLock.lock();

                try
                {
                    runOnUiThread(new ZActivityUIRunnable(setKeepScreenOn, syncLock, syncCondition));
                    // Uses await rather than awaitUninterruptibly, so an interrupt ends the wait
                    // early and is logged in the catch.
                    syncCondition.await();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "ZPlatformActivity::setSystemString() : " + ex.toString());
                }
                finally
                {
                    syncLock.unlock();
                }

                result = true;

                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Forces hasGetSource to true, so touchpad-sourced events land on device 1 even when the
     * reflection check in onCreate found no getSource. It consumes every touch, whatever
     * onTouchEventHasGetSource returned.
     */
    static class ZTouchpadListener implements View.OnTouchListener
    {
        /* Member variables: */
        ZPlatformActivity mActivity = null;                                                                                                                                                                     /* Pointer to the owning Z-System Activity class */

        /* Constructor: */
        public ZTouchpadListener(ZPlatformActivity activity)
        {
            mActivity = activity;
        }

    /* Inherited OnTouchListener event functions: */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            mActivity.onTouchEventHasGetSource(motionEvent, true);

            return true;
        }
    }
}
