/*
 * Checks what ZActivity does at launch, depending on which of the two content files, main.zpak and
 * extra.zpak, are in the app's content folder under mounted external storage. With both present it
 * sends one launch broadcast and calls JNI_TriggerStart at once. With one or both missing it
 * starts the downloader for a result and waits; it then starts on RESULT_OK or finishes on a
 * cancel. NativeEngine's log is cleared before each test, and the /sdcard folders made by the
 * helpers are removed after each one.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zalsario.zsystem.stubs.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZActivityLaunchTest
{
    private Application mApp;
    private File mContentDir;

    @Before
    public void mountStorage()
    {
        NativeEngine.reset();
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The content folder must exist before the launch; writeContent puts files straight into
        // it.
        mContentDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mApp.getPackageName() + "/files/content");
        mContentDir.mkdirs();
    }

    @After
    public void removeDeviceLayout()
    {
        ZActivityLauncher.removeDeviceLayout(mApp.getPackageName());
    }

    private void writeContent(String name) throws Exception
    {
        // Writes a small non-empty file under the given name in the content folder.
        FileOutputStream out = new FileOutputStream(new File(mContentDir, name));
        out.write(new byte[] { 'P', 'K' });
        out.close();
    }

    @Test
    public void launchWithAllContentPresentBroadcastsAndStartsNativeEntry() throws Exception
    {
        writeContent("main.zpak");
        writeContent("extra.zpak");

        ZActivity activity = ZActivityLauncher.launch();

        // Exactly one broadcast, carrying the package as a package: URI, and no other activity is
        // started.
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED", broadcasts.get(0).getAction());
        assertEquals(Uri.parse("package:" + mApp.getPackageName()), broadcasts.get(0).getData());
        assertEquals(1, NativeEngine.calls("JNI_TriggerStart").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchWithContentMissingHandsOnlyTheMissingOneToTheDownloader() throws Exception
    {
        writeContent("main.zpak");

        ActivityController<ZActivity> controller = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        ZActivity activity = controller.get();

        // The downloader intent names its return package and activity, the app title and the
        // destination URL, and then lists only the missing files: extra.zpak alone is
        // content_uri_1, and there is no content_uri_2.
        Intent download = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.draratro.playstation.NCUC80631_DL.Main", download.getComponent().getClassName());
        assertEquals("com.draratro.playstation.NCUC80631_DL", download.getComponent().getPackageName());
        assertEquals(mApp.getPackageName(), download.getStringExtra("return_to_package"));
        assertEquals(ZActivity.class.getName(), download.getStringExtra("return_to_activity"));
        assertEquals("Z-System", download.getCharSequenceExtra("app_name").toString());
        assertEquals("file://" + mContentDir.getAbsolutePath() + "/", download.getStringExtra("dest_uri"));
        assertEquals(1, download.getIntExtra("content_count", 0));
        assertEquals("https://content.example.com/zsystem/extra.zpak", download.getStringExtra("content_uri_1"));
        assertFalse(download.hasExtra("content_uri_2"));
        assertTrue(NativeEngine.calls("JNI_TriggerStart").isEmpty());

        // RESULT_OK starts the native entry once, adds no second broadcast, and leaves the
        // activity running.
        shadowOf(activity).receiveResult(download, Activity.RESULT_OK, new Intent());
        assertEquals(1, NativeEngine.calls("JNI_TriggerStart").size());
        assertEquals(1, shadowOf(mApp).getBroadcastIntents().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelledDownloadFinishesWithoutNativeEntry() throws Exception
    {
        // With neither file present, both are requested, main before extra.
        ZActivity activity = ZActivityLauncher.launch();
        Intent download = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://content.example.com/zsystem/main.zpak", download.getStringExtra("content_uri_1"));
        assertEquals("https://content.example.com/zsystem/extra.zpak", download.getStringExtra("content_uri_2"));

        // A cancel with null data finishes the activity and never calls JNI_TriggerStart.
        shadowOf(activity).receiveResult(download, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertTrue(NativeEngine.calls("JNI_TriggerStart").isEmpty());
    }
}
