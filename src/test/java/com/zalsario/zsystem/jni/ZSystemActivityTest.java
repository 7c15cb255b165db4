/*
 * Checks ZActivity's numbered system strings: getSystemString reads device, telephony, display,
 * audio, settings and app values by id, and setSystemString changes the few writable ones. Host
 * values are set through Robolectric shadows first, then every id is compared in one pass. Version
 * and telephony codes are mapped to lowercase names, with null for codes the tables do not cover.
 * The licence part checks that the service status stays refused and that its checker is destroyed
 * along with the activity.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zalsario.zsystem.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZSystemActivityTest
{
    private ActivityController<ZActivity> mController;
    private ZActivity mActivity;

    @Before
    public void launch()
    {
        NativeEngine.reset();
        mController = ZActivityLauncher.controller(ZActivityLauncher.launchIntent()).setup();
        mActivity = mController.get();
    }

    @Test
    public void systemStringsComeFromTheHostAndTheApp()
    {
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model 7");
        ShadowBuild.setProduct("product7");
        ShadowBuild.setBrand("Brand");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        telephony.setNetworkCountryIso("se");
        telephony.setNetworkOperator("24001");
        telephony.setNetworkOperatorName("Net");
        telephony.setSimCountryIso("fi");
        telephony.setSimOperator("24491");
        telephony.setSimOperatorName("Sim");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        AudioManager audio = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Settings.System.putString(mActivity.getContentResolver(), Settings.System.TIME_12_24, "24");
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The array index is the id: 1 platform, 2 version name, 3 SDK level, 4 package, 5 Android
        // ID, 8 to 11 build fields, 12 to 20 telephony values, 21 to 25 display metrics, 28 and 29
        // music volume and its maximum, 32 the 12/24 setting, 33 and 34 display size, 35 date
        // order, and 36 and 37 the notification text; ids 0, 26 and the one past the end give
        // null.
        String[] expected = { null, "android", "gingerbread", "" + Build.VERSION.SDK_INT, "com.zalsario.zsystem", "a1b2c3d4",
                "1", "1.0", "Maker", "Model 7", "product7", "Brand", "356938035643809", "se", "24001", "Net", "cdma", "fi",
                "24491", "Sim", "edge", "" + metrics.xdpi, "" + metrics.ydpi, "" + metrics.widthPixels, "" + metrics.heightPixels,
                "" + metrics.density, null, "true", "4", "" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), "1", "true", "24",
                "" + mActivity.getWindowManager().getDefaultDisplay().getWidth(), "" + mActivity.getWindowManager().getDefaultDisplay().getHeight(),
                new String(android.text.format.DateFormat.getDateFormatOrder(mActivity)), "Z-System",
                "The game is running. Touch to return to it.", null };
        for (int id = 0; id < expected.length; id++)
        {
            assertEquals("id " + id, expected[id], mActivity.getSystemString(id));
        }
        // readSystemVars returns the Android ID.
        assertEquals("a1b2c3d4", mActivity.readSystemVars());
    }

    @Test
    public void versionNameTable()
    {
        int sdk = Build.VERSION.SDK_INT;
        try
        {
            // Levels 3 to 11 map to the names in order, and level 12 falls back to gingerbread,
            // which is also what the default SDK gave in the test above.
            int[] levels = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
            String[] names = { "cupcake", "donut", "eclair", "eclair_0_1", "eclair_mr1", "froyo", "gingerbread",
                    "gingerbread_mr1", "honeycomb", "gingerbread" };
            for (int i = 0; i < levels.length; i++)
            {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", levels[i]);
                assertEquals(names[i], mActivity.getSystemString(2));
            }
        }
        finally
        {
            // SDK_INT is a static field shared by every test, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void phoneAndNetworkTypeMapping()
    {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        int[] phoneTypes = { TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.PHONE_TYPE_SIP };
        // Phone types without a name, such as SIP, give null.
        String[] phoneNames = { "gsm", "cdma", null };
        for (int i = 0; i < phoneTypes.length; i++)
        {
            telephony.setPhoneType(phoneTypes[i]);
            assertEquals(phoneNames[i], mActivity.getSystemString(16));
        }
        int[] networkTypes = { TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_LTE };
        // LTE has no name in the table and gives null.
        String[] networkNames = { "gprs", "edge", "umts", "hsdpa", "hsupa", "hspa", "cdma", "evdo0", "evdoa", "evdob", "1xrtt", null };
        for (int i = 0; i < networkTypes.length; i++)
        {
            telephony.setNetworkType(networkTypes[i]);
            assertEquals(networkNames[i], mActivity.getSystemString(20));
        }
    }

    @Test
    public void setSystemStringVolumeVisualizeAndScreenAlwaysOn() throws Exception
    {
        // Id 28 sets the music stream volume, and the change reads back through getSystemString.
        assertTrue(mActivity.setSystemString(28, "3"));
        assertEquals("3", mActivity.getSystemString(28));

        String[] values = { " TRUE ", "no", "1", "yes", "True", "0" };
        // Parsing trims and ignores case, and only true or 1 count as true, so yes reads back as
        // false.
        String[] visualized = { "true", "false", "true", "false", "true", "false" };
        for (int i = 0; i < values.length; i++)
        {
            assertTrue(mActivity.setSystemString(31, values[i]));
            assertEquals(visualized[i], mActivity.getSystemString(31));
        }
        assertTrue(mActivity.setSystemString(28, "6"));
        assertEquals("6", mActivity.getSystemString(28));

        final boolean[] result = new boolean[1];
        ZActivityLauncher.onEngineThread(new Runnable()
        {
            public void run()
            {
                // Id 27 is written from the engine thread, and " off " is trimmed and reads back
                // as false.
                result[0] = mActivity.setSystemString(27, " off ");
            }
        });
        assertTrue(result[0]);
        assertEquals("false", mActivity.getSystemString(27));
        // Id 4 (the package) cannot be written, so setSystemString returns false.
        assertFalse(mActivity.setSystemString(4, "com.other"));
    }

    @Test
    public void licenceCheckIsRefused()
    {
        // Before initLicense is called, the status and the error code are both -1.
        assertEquals(-1, mActivity.getServiceStatus());
        assertEquals(-1, mActivity.getServiceErrorCode());

        assertEquals(0, mActivity.initLicense("public-key", "salt"));
        // After initLicense returns 0, the status is 2, and a service check returns -1 without
        // changing it.
        assertEquals(2, mActivity.getServiceStatus());
        assertEquals(-1, mActivity.getServiceErrorCode());
        assertEquals(-1, mActivity.doServiceCheck());
        assertEquals(2, mActivity.getServiceStatus());

        // The checker is fetched before destroy so that its destroyed flag can still be read
        // afterwards.
        Object checker = ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, "mService"), "mChecker");
        mController.pause().stop().destroy();
        assertTrue((Boolean)ReflectionHelpers.getField(checker, "mDestroyed"));
    }
}
