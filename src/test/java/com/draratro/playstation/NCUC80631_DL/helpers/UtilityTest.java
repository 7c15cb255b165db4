/*
 * Checks the download helpers in Utility against real files. Each test runs with external storage
 * reported as mounted, inside a fresh folder at the file system root that can also be reached
 * through a same-named symbolic link under /mnt. makeLayout must run before any helper call,
 * because the URLs built by url() point into that folder. removeLayout then deletes the link, the
 * folder tree and the /sdcard folders that getDestinationURL creates on this machine. Several
 * tests switch the storage state partway through to show that the helpers refuse to read, delete
 * or create once storage is not writable.
 */
package com.draratro.playstation.NCUC80631_DL.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zalsario.zsystem.jni.ZActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The helpers keep the layout of the devices they were written for, where a folder is reachable
 * both under /mnt and without it. These tests make that layout in a folder of their own, with a
 * link under /mnt, and remove both afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest
{
    private Application mApp;
    private File mFolder;
    private File mLink;

    @Before
    public void makeLayout() throws Exception
    {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // System.nanoTime in the name keeps the folders of separate runs apart, so a folder left
        // over from an aborted run cannot make mkdirs fail.
        mFolder = new File("/zsystem-utility-test-" + System.nanoTime());
        mLink = new File("/mnt", mFolder.getName());
        assertTrue(mFolder.mkdirs());
        // The /mnt parent may not exist on the test machine; the result is ignored because mkdirs
        // returns false when /mnt is already there.
        new File("/mnt").mkdirs();
        // The link needs the folder to exist first; through it, a path written with the /mnt
        // prefix and one written without it reach the same files.
        Files.createSymbolicLink(mLink.toPath(), mFolder.toPath());
    }

    @After
    public void removeLayout()
    {
        // The link is deleted before the recursive delete below, so that delete walks only the
        // real folder.
        mLink.delete();
        ZActivityLauncher.delete(mFolder);
        // getDestinationURL in contentPaths creates /sdcard/Android/data folders on the host, so
        // they are removed after every test.
        ZActivityLauncher.removeDeviceLayout(mApp.getPackageName());
    }

    /**
     * Writes data to name under the test folder and creates any missing parent folders, so names
     * such as save/slot1/slot.dat work.
     */
    private File write(String name, byte[] data) throws Exception
    {
        File file = new File(mFolder, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private String url(String name)
    {
        // Builds the URL form the helpers expect from the prefix Utility itself defines, so the
        // tests follow that prefix if it changes.
        return Utility.FILE_PREFIX + mFolder.getPath() + "/" + name;
    }

    @Test
    public void contentFilesArePresentValidAndDeleted() throws Exception
    {
        // game.zpak is a real zip with one one-byte entry, the case isZpakValid accepts;
        // broken.zpak holds three bytes that are not a zip, and empty.zpak holds none.
        FileOutputStream zipFile = new FileOutputStream(new File(mFolder, "game.zpak"));
        ZipOutputStream zip = new ZipOutputStream(zipFile);
        zip.putNextEntry(new ZipEntry("level1.dat"));
        zip.write(1);
        zip.close();
        write("broken.zpak", new byte[] { 1, 2, 3 });
        write("empty.zpak", new byte[0]);

        // Presence only needs a non-empty file, while validity needs the file to open as a zip. So
        // broken.zpak is present yet invalid, empty.zpak is not present, and null or unparsable
        // input counts as absent instead of throwing.
        assertTrue(Utility.isZpkPresent(url("game.zpak")));
        assertTrue(Utility.isZpakValid(url("game.zpak")));
        assertTrue(Utility.isZpakValid("file://" + mFolder.getPath() + "/game.zpak"));
        assertTrue(Utility.isZpkPresent(url("broken.zpak")));
        assertFalse(Utility.isZpakValid(url("broken.zpak")));
        assertFalse(Utility.isZpkPresent(url("empty.zpak")));
        assertFalse(Utility.isZpakValid(url("missing.zpak")));
        assertFalse(Utility.isZpkPresent(null));
        assertFalse(Utility.isZpkPresent("not a uri"));

        // deleteZpak takes both a bare path and a URL.
        Utility.deleteZpak(mFolder.getPath() + "/broken.zpak");
        Utility.deleteZpak(url("game.zpak"));
        assertFalse(new File(mFolder, "broken.zpak").exists());
        assertFalse(new File(mFolder, "game.zpak").exists());

        write("game.zpak", new byte[] { 1 });
        // With storage read-only the file counts as absent and deleteZpak leaves it in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(Utility.isZpkPresent(url("game.zpak")));
        Utility.deleteZpak(url("game.zpak"));
        assertTrue(new File(mFolder, "game.zpak").exists());
    }

    @Test
    public void savedDataRemovalTakesOnlyAutosaves() throws Exception
    {
        // Autosaves at the top level and one folder down, beside a slot file that must survive.
        write("save/autosave.dat", new byte[] { 1 });
        write("save/slot1/autosave.dat", new byte[] { 1 });
        write("save/slot1/slot.dat", new byte[] { 1 });

        // The second call shows that a folder that does not exist is passed over without an
        // exception.
        Utility.removeSavedDataFolder(mFolder.getPath() + "/save");
        Utility.removeSavedDataFolder(mFolder.getPath() + "/nonexistent");

        // Only the files named autosave.dat are removed, both at the top level and in the
        // subfolder; slot.dat stays.
        assertFalse(new File(mFolder, "save/autosave.dat").exists());
        assertFalse(new File(mFolder, "save/slot1/autosave.dat").exists());
        assertTrue(new File(mFolder, "save/slot1/slot.dat").exists());
    }

    @Test
    public void contentPaths()
    {
        String directory = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.zalsario.zsystem/files/content/";
        assertEquals(directory, Utility.getDestinationDirectory("com.zalsario.zsystem"));
        // getDestinationURL keeps only the last path segment of the source, so a source ending in
        // /a/b/game.zpak gives the directory plus game.zpak.
        assertEquals(directory + "game.zpak", Utility.getDestinationURL("https://host/a/b/game.zpak", "com.zalsario.zsystem"));
        // The call also creates the content folder under /sdcard on the host, which removeLayout
        // clears.
        assertTrue(new File("/sdcard/Android/data/com.zalsario.zsystem/files/content").isDirectory());
        // A source whose last segment is not a .zpak name (here readme.txt inside a game.zpak
        // folder) gives null, and so does a null source.
        assertNull(Utility.getDestinationURL("https://host/a/game.zpak/readme.txt", "com.zalsario.zsystem"));
        assertNull(Utility.getDestinationURL(null, "com.zalsario.zsystem"));

        assertEquals("/sdcard/Android/game.zpak", Utility.removeProtocol("file:///mnt/sdcard/Android/game.zpak"));
        assertNull(Utility.removeProtocol(null));

        // makeFolders creates the parents of the given file path, a/b here, but not the file
        // itself.
        Utility.makeFolders(mFolder.getPath() + "/a/b/game.zpak");
        assertTrue(new File(mFolder, "a/b").isDirectory());
        assertFalse(new File(mFolder, "a/b/game.zpak").exists());
        // Once storage reads as removed, makeFolders creates nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Utility.makeFolders(mFolder.getPath() + "/c/d/game.zpak");
        assertFalse(new File(mFolder, "c").exists());
    }

    @Test
    public void deviceFacts()
    {
        // The test app's own package reports version code 1; an unknown package gives an empty
        // string, not null.
        assertEquals("1", Utility.getVersionCode(mApp, "com.zalsario.zsystem"));
        assertEquals("", Utility.getVersionCode(mApp, "com.unknown.app"));
        assertTrue(Utility.isSdCardAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage is not counted as available.
        assertFalse(Utility.isSdCardAvailable());
        // The internal path is the app's data folder with a trailing slash.
        assertEquals(mApp.getApplicationInfo().dataDir + "/", Utility.getInternalPath(mApp));

        ConnectivityManager connectivity = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
        // Both Wi-Fi and mobile networks count as connected, but isWifiConnected is true only for
        // the Wi-Fi one.
        for (int type : types)
        {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(Utility.isConnected(mApp, Context.CONNECTIVITY_SERVICE));
            assertEquals(type == ConnectivityManager.TYPE_WIFI, Utility.isWifiConnected(mApp));
        }
        // A disconnected Wi-Fi network fails both checks, and with no active network at all
        // isConnected returns false instead of failing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utility.isConnected(mApp, Context.CONNECTIVITY_SERVICE));
        assertFalse(Utility.isWifiConnected(mApp));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Utility.isConnected(mApp, Context.CONNECTIVITY_SERVICE));

        // With no accounts there is no user id. Accounts of other types are skipped, and among
        // com.google accounts the one added last wins.
        assertNull(Utility.getUserId(mApp));
        AccountManager accounts = AccountManager.get(mApp);
        shadowOf(accounts).addAccount(new Account("first@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        assertEquals("first@example.com", Utility.getUserId(mApp));
        shadowOf(accounts).addAccount(new Account("last@example.com", "com.google"));
        assertEquals("last@example.com", Utility.getUserId(mApp));
        // After all accounts are removed, a lone account of another type still gives null.
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        assertNull(Utility.getUserId(mApp));
    }
}
