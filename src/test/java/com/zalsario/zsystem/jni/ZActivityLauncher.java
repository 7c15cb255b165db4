package com.zalsario.zsystem.jni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Launches ZActivity the way the device's launcher does, from the manifest's MAIN/LAUNCHER entry,
 * and makes the engine's calls from a thread of its own, as the native engine does.
 */
public final class ZActivityLauncher
{
    private ZActivityLauncher()
    {
    }

    static Intent launchIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<ZActivity> controller(Intent intent)
    {
        return Robolectric.buildActivity(ZActivity.class, intent);
    }

    static ZActivity launch()
    {
        return controller(launchIntent()).setup().get();
    }

    /** The drawing view that ZPlatformActivity puts in the content frame. */
    static SurfaceView surfaceView(ZActivity activity)
    {
        return (SurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs engineCall on its own thread while the UI thread's looper keeps running. */
    static void onEngineThread(Runnable engineCall) throws InterruptedException
    {
        Thread engine = new Thread(engineCall, "engine");
        engine.start();
        while (engine.isAlive())
        {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(5);
        }
    }

    /**
     * Utility.getDestinationURL makes the device's /sdcard/Android/data/<package> folders on this
     * machine too; this removes them, and the parents that are left empty.
     */
    public static void removeDeviceLayout(String packageName)
    {
        delete(new File("/sdcard/Android/data/" + packageName));
        for (String parent : new String[] { "/sdcard/Android/data", "/sdcard/Android", "/sdcard" })
        {
            new File(parent).delete();
        }
    }

    public static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }
}
