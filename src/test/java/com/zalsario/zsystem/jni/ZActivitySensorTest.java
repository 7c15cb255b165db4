/*
 * Drives ZActivitySensor and ZActivityStorageStateReceiver against Robolectric's shadow sensor
 * manager, vibrator, battery broadcasts and external storage state, and checks what reaches the
 * engine in the calls NativeEngine records. Each test starts from a cleared call log and a freshly
 * launched activity, adds the shadow sensors it needs before building ZActivitySensor, then drives
 * it with numeric query codes and simulated events. The broadcast helpers idle the main looper so
 * receivers have run before anything is asserted.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;

import com.zalsario.zsystem.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ZActivitySensorTest
{
    private ZActivity mActivity;
    /**
     * Shadow of the activity's SensorManager: sensors added here are the ones ZActivitySensor can
     * find, and events pushed through it go to whatever listeners are registered.
     */
    private ShadowSensorManager mSensors;

    @Before
    public void launch()
    {
        // Clears the recorded engine calls so that each count and index in a test refers only to
        // that test's calls.
        NativeEngine.reset();
        mActivity = ZActivityLauncher.launch();
        mSensors = shadowOf((SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addSensor(int type)
    {
        Sensor sensor = ShadowSensor.newInstance(type);
        mSensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values)
    {
        // Accuracy is fixed at SENSOR_STATUS_ACCURACY_HIGH, which has the value 3; that value
        // appears as the last argument of recorded onCompass calls.
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }

    private void broadcastBattery(int level, int scale, int status)
    {
        mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
        // The broadcast is queued on the main looper, and idling the looper delivers it to the
        // registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorsVibratorAndBatteryReachTheEngine()
    {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ZActivitySensor sensor = new ZActivitySensor(mActivity);
        // Requesting landscape on the default portrait display makes the accelerometer event below
        // arrive remapped, so (1, 2) becomes (-2, 1) and z is left unchanged.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // With accelerometer and magnetic sensors present, codes 3 and 4 report 1; code 2 with
        // argument 1 starts accelerometer reports and code 1 with argument 1 starts compass
        // reports.
        assertEquals(1, sensor.query(3, 0), 0);
        assertEquals(1, sensor.query(4, 0), 0);
        assertEquals(1, sensor.query(2, 1), 0);
        assertEquals(1, sensor.query(1, 1), 0);
        send(accelerometer, 1, 2, 9.8f);
        send(magnetic, 0, 30, -40);
        assertEquals("onAccelerometer(-2.0, 1.0, 9.8)", NativeEngine.calls("onAccelerometer").get(0).toString());
        // With both sensors the compass is derived from them, and one magnetic event after an
        // accelerometer event yields exactly one onCompass.
        assertEquals(1, NativeEngine.calls("onCompass").size());

        Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Code 12 returns 1 when the shadow vibrator is present; code 10 vibrates for the given
        // number of milliseconds, and an argument of 0 cancels instead.
        assertEquals(1, sensor.query(12, 0), 0);
        assertEquals(1, sensor.query(10, 250), 0);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());
        sensor.query(10, 0);
        assertTrue(shadowOf(vibrator).isCancelled());

        // Code 11 with 1 starts battery reporting and with 0 stops it, so the discharging
        // broadcast sent after the stop is not forwarded.
        assertEquals(1, sensor.query(11, 1), 0);
        broadcastBattery(150, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        broadcastBattery(50, 100, BatteryManager.BATTERY_STATUS_FULL);
        sensor.query(11, 0);
        broadcastBattery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The level is scaled to a percentage (150 of 200 gives 75), and the second value is 1
        // only for CHARGING, so FULL gives 0.
        assertEquals("[onBattery(75, 1), onBattery(50, 0)]", NativeEngine.calls("onBattery").toString());
    }

    /**
     * Compass and accelerometer requests share the accelerometer registration: releasing the
     * compass drops only the magnetic listener, and the accelerometer is unregistered only when
     * its own request is released too.
     */
    @Test
    public void compassAndAccelerometerShareOneCounter()
    {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ZActivitySensor sensor = new ZActivitySensor(mActivity);

        sensor.query(2, 1);
        sensor.query(1, 1);
        sensor.query(1, 0);
        assertTrue(mSensors.hasListener(sensor, accelerometer));
        assertFalse(mSensors.hasListener(sensor, magnetic));
        sensor.query(2, 0);
        assertFalse(mSensors.hasListener(sensor, accelerometer));
    }

    @Test
    public void orientationSensorAloneGivesOneCompassPerEvent()
    {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        ZActivitySensor sensor = new ZActivitySensor(mActivity);
        // Without a magnetic sensor, code 3 reports 0, yet code 1 below still returns 1 because
        // the orientation sensor is present.
        assertEquals(0, sensor.query(3, 0), 0);

        sensor.query(2, 1);
        assertEquals(1, sensor.query(1, 1), 0);
        send(accelerometer, 0, 3, 9);
        send(orientation, 90, 10, 4);
        send(orientation, 270, 0, 0);
        // Only orientation events produce onCompass, one call each and none for the accelerometer
        // event; an azimuth of 90 gives -90 first and 270 gives 90 first, the raw azimuth is
        // passed second, and 3 is the event accuracy.
        assertEquals("[onCompass(-90.0, 90.0, 5.0, 8.0, 3), onCompass(90.0, 270.0, 0.0, 0.0, 3)]", NativeEngine.calls("onCompass").toString());
    }

    @Test
    public void noSensorsSupportsNothing()
    {
        ZActivitySensor sensor = new ZActivitySensor(mActivity);
        assertEquals(0, sensor.query(3, 0), 0);
        assertEquals(0, sensor.query(4, 0), 0);
        // Starting the compass returns 1 even with no sensors at all, while the unknown code 99
        // returns 0.
        assertEquals(1, sensor.query(1, 1), 0);
        assertEquals(0, sensor.query(99, 0), 0);
    }

    @Test
    public void accelerometerRemapFollowsRequestedAndNaturalOrientation()
    {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
        ZActivitySensor portraitDevice = new ZActivitySensor(mActivity);
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setWidth(800);
        shadowOf(display).setHeight(480);
        // portraitDevice is built on the default portrait display and landscapeDevice after the
        // display is resized to 800x480, so each keeps the natural orientation it saw when it was
        // constructed.
        ZActivitySensor landscapeDevice = new ZActivitySensor(mActivity);

        for (ZActivitySensor sensor : new ZActivitySensor[] { portraitDevice, landscapeDevice })
        {
            sensor.query(2, 1);
            for (int orientation : orientations)
            {
                mActivity.setRequestedOrientation(orientation);
                send(accelerometer, 1, 2, 3);
            }
            sensor.query(2, 0);
        }
        StringBuilder axes = new StringBuilder();
        for (NativeEngine.Call call : NativeEngine.calls("onAccelerometer"))
        {
            axes.append(call.args[0]).append(',').append(call.args[1]).append(' ');
        }
        // Each group of four follows portrait, landscape, reverse portrait and reverse landscape;
        // the landscape-natural device is a quarter turn behind, so for that device requested
        // landscape passes (1, 2) through unchanged.
        assertEquals("1.0,2.0 -2.0,1.0 -1.0,-2.0 2.0,-1.0 2.0,-1.0 1.0,2.0 -2.0,1.0 -1.0,-2.0", axes.toString().trim());
    }

    private void mediaBroadcast(String action, String uri)
    {
        mActivity.sendBroadcast(new Intent(action, Uri.parse(uri)));
        // Media intents are delivered through the main looper, so idling it reaches both
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageStateAtConstructionAndOnMediaBroadcasts()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each receiver reports the current state when it is constructed: mounted gives true/true
        // and read-only gives true/false.
        new ZActivityStorageStateReceiver(mActivity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        new ZActivityStorageStateReceiver(mActivity);

        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED, "file://" + path);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED, "file://" + path);
        mediaBroadcast(Intent.ACTION_MEDIA_REMOVED, "file://" + path);
        // Removal of a path other than external storage is ignored and adds no calls.
        mediaBroadcast(Intent.ACTION_MEDIA_REMOVED, "file:///mnt/usb");

        StringBuilder states = new StringBuilder();
        for (NativeEngine.Call call : NativeEngine.calls("onExternalStorageChanged"))
        {
            // Every report carries the normalised absolute path of external storage as its first
            // argument.
            assertEquals(Environment.getExternalStorageDirectory().getAbsoluteFile().toPath().normalize().toString(), call.args[0]);
            states.append(call.args[1]).append('/').append(call.args[2]).append(' ');
        }
        // The list holds the two construction reports, then three broadcasts seen by both
        // receivers: mounted read-only twice as true/false, mounted twice as true/true, and
        // removed twice as false/false.
        assertEquals("true/true true/false true/false true/false true/true true/true false/false false/false", states.toString().trim());
    }
}
