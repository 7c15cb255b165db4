/*
 * Exercises ZActivity's bridge to the native engine under Robolectric: library loading and
 * initialisation, lifecycle forwarding, saved state, argv, the notification shown while in the
 * background, window control from the engine thread, layout and surface reports, and the locked
 * framebuffer. Activities come from ZActivityLauncher, either fully set up or stepped through an
 * ActivityController. Every engine call lands in NativeEngine's call log, which is cleared before
 * each test. Assertions read that log by method name and position, so the order and count of
 * forwarded calls are part of what is checked.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zalsario.zsystem.stubs.NativeEngine;
import com.zalsario.zsystem.stubs.ShadowDisplaySurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZPlatformActivityTest
{
    @Before
    public void resetEngine()
    {
        // Restarts the call log; handles seen in later assertions count from 1 after this, so the
        // first activity gets 1 and the second gets 2.
        NativeEngine.reset();
    }

    private static SurfaceHolder holder(ZActivity activity)
    {
        return ZActivityLauncher.surfaceView(activity).getHolder();
    }

    private static NativeEngine.Call last(String name)
    {
        List<NativeEngine.Call> calls = NativeEngine.calls(name);
        // Returns the latest call with that name; if none was recorded, the index is -1 and the
        // get throws, which fails the test.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void bootstrapAndLifecycleReachTheEngine()
    {
        ActivityController<ZActivity> controller = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        ZActivity activity = controller.get();

        // With no meta-data override the library is libzplatform.so, and initialisation is the
        // first engine call, given the data directory, the external files directory and the
        // package name.
        assertEquals("[libzplatform.so]", NativeEngine.loadedLibraries().toString());
        assertEquals("JNI_InitializeActivity(/data/data/com.zalsario.zsystem, /sdcard/Android/data/com.zalsario.zsystem, com.zalsario.zsystem)", NativeEngine.calls().get(0).toString());
        // The activity's own touchpad listener field is handed to the engine as the second
        // argument.
        assertSame(activity.mTouchpadListener, NativeEngine.calls("JNI_setTouchpadListener").get(0).args[1]);
        assertEquals(1, NativeEngine.calls("JNI_onStart").size());
        assertEquals(1, NativeEngine.calls("JNI_onResume").size());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        activity.onLowMemory();
        controller.windowFocusChanged(false);
        assertEquals(1, NativeEngine.calls("JNI_onConfigurationChanged").size());
        assertEquals(1, NativeEngine.calls("JNI_onLowMemory").size());
        // Losing focus reaches the engine as the boolean second argument.
        assertEquals(false, last("JNI_onWindowFocusChanged").args[1]);

        controller.pause().stop().destroy();
        assertEquals(1, NativeEngine.calls("JNI_onPause").size());
        assertEquals(1, NativeEngine.calls("JNI_onStop").size());
        assertEquals(1, NativeEngine.calls("JNI_onDestroy").size());
        // Destroy ends by terminating the handle that initialisation returned, which is 1 for the
        // first activity since the reset.
        assertEquals("JNI_TerminateActivity(1)", NativeEngine.calls().get(NativeEngine.calls().size() - 1).toString());

        // Once the handle is terminated, onLowMemory is no longer forwarded, so the count stays at
        // one.
        activity.onLowMemory();
        assertEquals(1, NativeEngine.calls("JNI_onLowMemory").size());
    }

    @Test
    public void failedLoadOrZeroHandleFinishesWithoutStartingAnything()
    {
        // When the library fails to load, initialisation is never attempted and the activity
        // finishes.
        NativeEngine.setFailLoad(true);
        ZActivity unloaded = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).create().get();
        assertTrue(unloaded.isFinishing());
        assertTrue(NativeEngine.calls("JNI_InitializeActivity").isEmpty());

        NativeEngine.setFailLoad(false);
        // When initialisation fails, it is attempted but JNI_onCreate is skipped, and the activity
        // still finishes.
        NativeEngine.setFailInitialize(true);
        ZActivity uninitialised = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).create().get();
        assertTrue(uninitialised.isFinishing());
        assertTrue(NativeEngine.calls("JNI_onCreate").isEmpty());

        for (ZActivity activity : new ZActivity[] { unloaded, uninitialised })
        {
            // Neither failure path starts another activity or triggers the engine start.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertTrue(NativeEngine.calls("JNI_TriggerStart").isEmpty());
        // The framework refuses an activity whose onCreate never reached Activity.onCreate.
        assertTrue((Boolean)ReflectionHelpers.getField(unloaded, "mCalled"));
        assertTrue((Boolean)ReflectionHelpers.getField(uninitialised, "mCalled"));
    }

    @Test
    public void savedStateGoesToTheEngineAndBack()
    {
        Bundle saved = new Bundle();
        saved.putByteArray("zsystem.activity.state", new byte[] { 4, 5, 6 });
        ActivityController<ZActivity> controller = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup(saved);
        NativeEngine.Call onCreate = NativeEngine.calls("JNI_onCreate").get(0);
        // The saved bytes and their length of 3 are passed to JNI_onCreate after the handle.
        assertArrayEquals(new byte[] { 4, 5, 6 }, (byte[])onCreate.args[1]);
        assertEquals(3, onCreate.args[2]);
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        // Saving writes the engine's state back under the same key, and here it matches the three
        // bytes restored.
        assertArrayEquals(new byte[] { 4, 5, 6 }, out.getByteArray("zsystem.activity.state"));

        ActivityController<ZActivity> fresh = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        // Without saved state, the second activity (handle 2) gets null and a length of 0, and
        // saving it afterwards writes no key.
        assertEquals("JNI_onCreate(2, null, 0)", last("JNI_onCreate").toString());
        Bundle empty = new Bundle();
        fresh.saveInstanceState(empty);
        assertFalse(empty.containsKey("zsystem.activity.state"));
    }

    @Test
    public void argvComesFromTheIntentExtra()
    {
        Intent intent = ZActivityLauncher.launchIntent().putExtra("argv", new String[] { "-level", "2" });
        ZActivity activity = ZActivityLauncher.controller(intent).setup().get();
        assertArrayEquals(new String[] { "-level", "2" }, activity.getArgv());
        // getArgc is the length of the argv extra; when the extra is absent, getArgv is null and
        // getArgc is 0.
        assertEquals(2, activity.getArgc());

        ZActivity plain = ZActivityLauncher.launch();
        assertNull(plain.getArgv());
        assertEquals(0, plain.getArgc());
    }

    @Test
    public void runningNotificationOnlyWhilePaused()
    {
        ActivityController<ZActivity> controller = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        NotificationManager manager = (NotificationManager)controller.get().getSystemService(Context.NOTIFICATION_SERVICE);

        controller.pause();
        // Pausing posts notification id 1 as ongoing and not clearable, with the title and text
        // that getSystemString also returns for ids 36 and 37.
        Notification posted = shadowOf(manager).getNotification(1);
        assertNotNull(posted);
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, posted.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        assertEquals("Z-System", shadowOf(posted).getContentTitle().toString());
        assertEquals("The game is running. Touch to return to it.", shadowOf(posted).getContentText().toString());

        controller.resume();
        // Resuming and destroying both cancel the notification, while stopping after a pause
        // leaves it posted.
        assertNull(shadowOf(manager).getNotification(1));
        controller.pause().stop();
        assertNotNull(shadowOf(manager).getNotification(1));
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(1));

        ActivityController<ZActivity> finished = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        // A finishing activity does not post the notification when it is paused.
        finished.get().finish();
        finished.pause();
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void libraryNameFromMetaData()
    {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Meta-data on the activity entry replaces the library base name, which is then loaded as
        // lib<name>.so.
        info.activities[0].metaData.putString("zsystem.activity.lib_name", "game");
        ZActivityLauncher.launch();
        assertEquals("[libgame.so]", NativeEngine.loadedLibraries().toString());
    }

    @Test
    public void backKeyIsIgnored()
    {
        ZActivity activity = ZActivityLauncher.launch();
        activity.onBackPressed();
        // onBackPressed does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void windowControlRunsOnTheUiThread() throws Exception
    {
        final ZActivity activity = ZActivityLauncher.launch();
        final SurfaceView before = ZActivityLauncher.surfaceView(activity);

        // Window changes are requested from the engine thread, and their effects are checked as
        // soon as onEngineThread returns.
        ZActivityLauncher.onEngineThread(new Runnable()
        {
            public void run()
            {
                activity.createView(2, PixelFormat.RGBA_8888);
            }
        });
        // createView with code 2 requests portrait, applies the pixel format and replaces the
        // surface view with a new instance.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(PixelFormat.RGBA_8888, activity.getWindowFormat());
        assertFalse(before == ZActivityLauncher.surfaceView(activity));

        ZActivityLauncher.onEngineThread(new Runnable()
        {
            public void run()
            {
                activity.setWindowFormat(PixelFormat.RGB_565);
                activity.setWindowLayout(64, 32);
                activity.setOrientation(3);
            }
        });
        // setWindowFlags is called straight from the test thread, and the flag ends up in the
        // window attributes.
        activity.setWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShadowDisplaySurfaceView display = Shadow.extract(ZActivityLauncher.surfaceView(activity));
        assertEquals(PixelFormat.RGB_565, activity.getWindowFormat());
        // The new format reaches both the activity and the surface holder, and the layout width of
        // 64 becomes the surface frame width.
        assertEquals(PixelFormat.RGB_565, display.getFakeSurfaceHolder().getRequestedFormat());
        assertEquals(64, holder(activity).getSurfaceFrame().width());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void createViewWhileStoppedBuildsTheView() throws Exception
    {
        ActivityController<ZActivity> controller = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        final ZActivity activity = controller.pause().stop().get();
        ZActivityLauncher.onEngineThread(new Runnable()
        {
            public void run()
            {
                // createView builds a surface view even while the activity is stopped, and code 1
                // maps to landscape.
                activity.createView(1, PixelFormat.RGB_565);
            }
        });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(ZActivityLauncher.surfaceView(activity));
    }

    @Test
    public void orientationMapping() throws Exception
    {
        final ZActivity activity = ZActivityLauncher.launch();
        // The array index is the engine code: 1 landscape, 2 portrait, 3 reverse landscape, 4
        // reverse portrait and 5 unspecified; index 0 is not exercised by the loop.
        final int[] expected = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED };
        for (int orientation = 1; orientation <= 5; orientation++)
        {
            final int value = orientation;
            ZActivityLauncher.onEngineThread(new Runnable()
            {
                public void run()
                {
                    activity.setOrientation(value);
                }
            });
            assertEquals(expected[orientation], activity.getRequestedOrientation());
        }
        ZActivityLauncher.onEngineThread(new Runnable()
        {
            public void run()
            {
                activity.createView(2, PixelFormat.RGB_565);
                // An unknown code such as 9 leaves the orientation unspecified, overriding the
                // portrait set by code 2 just before.
                activity.createView(9, PixelFormat.RGB_565);
            }
        });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void layoutAndSurfaceReportsReachTheEngine()
    {
        ZActivity activity = ZActivityLauncher.launch();
        SurfaceView view = ZActivityLauncher.surfaceView(activity);
        // Launch reports the layout once with the handle first, and another onGlobalLayout with
        // nothing changed adds no report.
        assertEquals("JNI_onLayoutChanged(1, 0, 48, 320, 422)", last("JNI_onLayoutChanged").toString());
        activity.onGlobalLayout();
        assertEquals(1, NativeEngine.calls("JNI_onLayoutChanged").size());

        SurfaceHolder holder = view.getHolder();
        ShadowDisplaySurfaceView display = Shadow.extract(view);
        // Each registered callback is driven through create, change and destroy, in the order a
        // real surface would go through them.
        for (SurfaceHolder.Callback callback : display.getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 422);
            callback.surfaceDestroyed(holder);
        }
        assertSame(holder, last("JNI_onSurfaceCreated").args[1]);
        // Surface creation also switches touchpad processing to pointer mode, with true as the
        // third argument.
        assertEquals(true, last("JNI_processTouchpadAsPointer").args[2]);
        assertEquals(PixelFormat.RGBA_8888, last("JNI_onSurfaceChanged").args[2]);
        // onSurfaceChanged carries the format third and the height fifth, and a single destroy
        // call in total shows destruction is forwarded once.
        assertEquals(422, last("JNI_onSurfaceChanged").args[4]);
        assertEquals(1, NativeEngine.calls("JNI_onSurfaceDestroyed").size());
    }

    @Test
    public void framebufferLocksAtSurfaceSizeAndPosts()
    {
        ZActivity activity = ZActivityLauncher.launch();
        SurfaceView view = ZActivityLauncher.surfaceView(activity);
        ShadowDisplaySurfaceView display = Shadow.extract(view);
        for (SurfaceHolder.Callback callback : display.getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 320, 422);
        }

        // After surfaceChanged, the framebuffer bitmap has the surface's 320x422 size, and
        // RGBA_8888 maps to ARGB_8888.
        Bitmap frame = activity.lockSurface();
        assertEquals(320, frame.getWidth());
        assertEquals(422, frame.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, frame.getConfig());
        assertTrue(activity.unlockSurface());
        assertEquals(1, display.getPostedFrames().size());
        // Unlock posts one frame and returns true, while a second unlock without a new lock
        // returns false.
        assertFalse(activity.unlockSurface());
    }

    @Test
    public void unsupportedFormatGivesNoFramebufferAndReleasesTheCanvas()
    {
        ZActivity activity = ZActivityLauncher.launch();
        SurfaceView view = ZActivityLauncher.surfaceView(activity);
        ShadowDisplaySurfaceView display = Shadow.extract(view);
        SurfaceHolder.Callback callback = display.getFakeSurfaceHolder().getCallbacks().iterator().next();

        callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_4444, 320, 422);
        // RGBA_4444 gets no framebuffer, so locking gives null and unlocking gives false.
        assertNull(activity.lockSurface());
        assertFalse(activity.unlockSurface());

        callback.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 320, 422);
        assertEquals(Bitmap.Config.RGB_565, activity.lockSurface().getConfig());
        assertTrue(activity.unlockSurface());
        // Only the RGB_565 frame is posted, so the failed lock posted nothing.
        assertEquals(1, display.getPostedFrames().size());
    }
}
