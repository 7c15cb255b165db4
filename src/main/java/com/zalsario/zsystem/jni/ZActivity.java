/*
 * Gates start-up of the native entry on downloadable content being present. onCreate reads
 * numbered content URIs from this activity's manifest meta-data. If every one already has its
 * package file at its destination, it starts the native entry directly. Otherwise it launches a
 * separate downloader activity listing only the missing items and waits for its result. A
 * successful download result starts the native entry; any other result, or a failed launch,
 * finishes the activity. Starting the native entry first sends an application-launched broadcast
 * carrying this package name.
 */
package com.zalsario.zsystem.jni;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.draratro.playstation.NCUC80631_DL.helpers.Utility;

import java.util.ArrayList;

public class ZActivity extends ZSystemActivity
{
    private static final String         TAG                         = "ZActivity";

    private static final String         CONTENT_DOWNLOADER_PACKAGE  = "com.draratro.playstation.NCUC80631_DL";
    private static final String         CONTENT_DOWNLOADER_ACTIVITY = CONTENT_DOWNLOADER_PACKAGE + ".Main";

    /**
     * Request code that ties the downloader launch to its result; onActivityResult starts the
     * native entry only when it sees this code together with RESULT_OK.
     */
    private static final int            REQUEST_DOWNLOAD            = 12345;

    private static final String         RETURN_TO_PACKAGE           = "return_to_package";
    private static final String         RETURN_TO_ACTIVITY          = "return_to_activity";

    private static final String         APP_NAME                    = "app_name";
    private static final String         DEST_DIRECTORY              = "dest_uri";

    private static final String         CONTENT_PREFIX              = "content_uri_";
    private static final String         CONTENT_COUNT               = "content_count";

    /**
     * Scans the meta-data keys content_uri_1, content_uri_2 and so on, stopping at the first
     * missing key, so the numbering must have no gaps: with keys 1, 2 and 4, only the first two
     * are read. Returns null only when this activity's own info cannot be found.
     */
    private ArrayList<String> getContentUriList()
    {
        ArrayList<String> contentUriList = null;
        try
        {
            PackageManager pm = getPackageManager();
            ActivityInfo activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            contentUriList = new ArrayList<String>();
            int contentUriIdx = 1;
            String contentUri = null;
            while (true)
            {
                // get content uri
                contentUri = activityInfo.metaData.getString(CONTENT_PREFIX+contentUriIdx);
                if (contentUri == null)
                    break;

                // verify content uri
                String fileDestUri = Utility.getDestinationURL(contentUri, getPackageName());
                // Entries without a destination URL are dropped, but the index still advances, so
                // later keys are still read.
                if (fileDestUri != null)
                    contentUriList.add(contentUri);
                else if (Utility.isDebug)
                    Log.d(TAG, "fileDestUri is null contentUri: "+contentUri);
                contentUriIdx++;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG, "ERROR: "+e.toString());
            contentUriList = null;
        }
        return contentUriList;
    }

    /**
     * True when every non-null entry has a destination URL whose package file is present; it stops
     * at the first failure. An empty list counts as complete, so an activity with no content keys
     * starts the native entry at once.
     */
    private boolean isContentsCompleted(ArrayList<String> contentUriList)
    {
        boolean isCompleted = true;
        for (String contentUri: contentUriList)
        {
            if (contentUri == null)
                continue;
            String fileDestUri = Utility.getDestinationURL(contentUri, getPackageName());
            if (fileDestUri == null || !Utility.isZpkPresent(fileDestUri))
            {
                isCompleted = false;
                break;
            }
        }
        return isCompleted;
    }

    /**
     * Only entries still missing go into the extras, renumbered from 1 with no gaps. For example,
     * if content 2 of 3 is already present, contents 1 and 3 are sent as content_uri_1 and
     * content_uri_2, and content_count is 2.
     */
    private void runDownloader(ArrayList<String> contentUriList)
    {
        // construct intent for downloading content
        Intent intent = new Intent();
        // The downloader is addressed by an explicit package and class name rather than by an
        // action.
        intent.setClassName(CONTENT_DOWNLOADER_PACKAGE, CONTENT_DOWNLOADER_ACTIVITY);
        intent.putExtra(RETURN_TO_PACKAGE, getPackageName());
        intent.putExtra(RETURN_TO_ACTIVITY, getClass().getName());
        intent.putExtra(APP_NAME, getTitle());
        intent.putExtra(DEST_DIRECTORY, Utility.getDestinationDirectory(getPackageName()));

        int contentUriIdx = 1;
        for (String contentUri: contentUriList)
        {
            if (contentUri == null)
                continue;
            String fileDestUri = Utility.getDestinationURL(contentUri, getPackageName());
            // Skips items that are already present as well as those with no destination, which is
            // the same test isContentsCompleted applies.
            if (fileDestUri == null || Utility.isZpkPresent(fileDestUri))
                continue;
            intent.putExtra(CONTENT_PREFIX+contentUriIdx, contentUri);
            if (Utility.isDebug)
                Log.d(TAG, CONTENT_PREFIX+contentUriIdx+": "+contentUri);
            contentUriIdx++;
        }
        // The index ends one past the last key written, so with two missing items it is 3 and the
        // count sent is 2.
        intent.putExtra(CONTENT_COUNT, contentUriIdx - 1);

        try
        {
            // A failed launch is logged and closes the activity without starting the native entry.
            startActivityForResult(intent, REQUEST_DOWNLOAD);
        }
        catch(Exception e)
        {
            Log.d(TAG, "ERROR: "+e.toString());
            finish();
        }
    }

    /**
     * In this class the native entry is started only from onCreate, when content is complete, or
     * from onActivityResult after a successful download.
     */
    @Override
    protected boolean ShouldStartNativeEntry()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base class finishes when the library fails to load or initialise; nothing starts then.
        if (isFinishing())
            return;
        ArrayList<String> contentUriList = getContentUriList();
        if (isContentsCompleted(contentUriList))
            StartNativeEntry();
        else
            runDownloader(contentUriList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (Utility.isDebug)
            Log.d(TAG, "request: "+requestCode+" result: "+resultCode);

        // A cancelled or failed download, or any other request code, finishes the activity without
        // starting the native entry.
        if (requestCode == REQUEST_DOWNLOAD && resultCode == RESULT_OK)
        {
            StartNativeEntry();
        }
        else
        {
            finish();
        }
    }

    /**
     * This and the following lifecycle overrides only delegate to the base class.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void StartNativeEntry()
    {
        if (Utility.isDebug)
            Log.d(TAG, "send broadcast intent: package:"+getApplication().getPackageName());

        // The broadcast goes out before the base class starts the native entry, on both start
        // paths, whether or not content had to be downloaded.
        Intent intent = new Intent();
        intent.setAction("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED");
        intent.setData(Uri.parse("package:"+getApplication().getPackageName()));
        sendBroadcast(intent);
        super.StartNativeEntry();
    }
}
