package com.zalsario.zsystem.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.zalsario.zsystem.jni.ZActivity;
import com.zalsario.zsystem.stubs.NativeEngine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a device's launcher does, in Robolectric with the stand-ins from stubs/, and
 * prints what happened. On a fresh device the content is missing, so ZActivity hands off to the
 * downloader; this then answers RESULT_OK, as the downloader would, and the native entry starts.
 * It is a run, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static int printCalls(int from)
    {
        java.util.List<NativeEngine.Call> calls = NativeEngine.calls();
        for (int i = from; i < calls.size(); i++)
        {
            System.out.println("  native call: " + calls.get(i));
        }
        return calls.size();
    }

    @Test
    public void launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launcher.getComponent().flattenToShortString());

        ActivityController<ZActivity> controller = Robolectric.buildActivity(ZActivity.class, launcher).setup();
        ZActivity activity = controller.get();
        System.out.println("Library loaded: " + NativeEngine.loadedLibraries());
        int seen = printCalls(0);

        ShadowActivity.IntentForResult download = shadowOf(activity).getNextStartedActivityForResult();
        if (download != null)
        {
            System.out.println("Content missing, handed to the downloader: " + download.intent.getComponent().flattenToShortString());
            Bundle extras = download.intent.getExtras();
            for (String key : new java.util.TreeSet<String>(extras.keySet()))
            {
                System.out.println("  " + key + " = " + extras.get(key));
            }
            System.out.println("Downloader answers RESULT_OK");
            shadowOf(activity).receiveResult(download.intent, Activity.RESULT_OK, new Intent());
            seen = printCalls(seen);
        }

        System.out.println("Closing");
        controller.pause().stop().destroy();
        printCalls(seen);
    }
}
