/*
 * Drives ZActivityInput through a launched ZActivity and reads back what it forwards from the call
 * log that NativeEngine keeps. Touch events become onTouchDown, onTouchMove and onTouchUp calls
 * whose first two arguments are a device and a slot; windowIds collects these pairs. Key events
 * become onButtonDown and onButtonUp calls. The soft keyboard is an AlertDialog whose EditText
 * reports through onTextInput. The query tests build a fresh ZActivityInput and check its answers
 * against the input devices and features registered on the host.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalsario.zsystem.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZActivityInputTest
{
    private ZActivity mActivity;

    @Before
    public void launchWithInput()
    {
        // Clearing the log before the launch means each test sees only its own calls, including
        // the ones the launch itself makes, such as JNI_setTouchpadListener.
        NativeEngine.reset();
        mActivity = ZActivityLauncher.launch();
        // Without this step the activity has no input handler and rejects events, as the bare
        // activity in pointerIndexPastTheCountOrNoInputIsRejected shows.
        mActivity.setActivityInput(new ZActivityInput(mActivity));
    }

    /**
     * Builds a MotionEvent with one pointer per id; pointer i sits at x = 10(i+1), y = 20(i+1)
     * with size 0.5, so the second pointer is at 20, 40.
     */
    private static MotionEvent touch(int action, int source, int... pointerIds)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerIds.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerIds.length];
        for (int i = 0; i < pointerIds.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointerIds[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 20 * (i + 1);
            coords[i].size = 0.5f;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointerIds.length, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    /**
     * Joins the first two arguments of each logged call of that name as device:slot, in call
     * order, for example 0:0 0:1.
     */
    private static String windowIds(String name)
    {
        StringBuilder ids = new StringBuilder();
        for (NativeEngine.Call call : NativeEngine.calls(name))
        {
            ids.append(call.args[0]).append(':').append(call.args[1]).append(' ');
        }
        return ids.toString().trim();
    }

    private static int pointerAction(int action, int index)
    {
        // Packs a pointer index into the action. With the index shift of 8, POINTER_DOWN (5) at
        // index 1 becomes 5 | (1 << 8) = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void touchesTakeTheLowestFreeWindowIds()
    {
        // Pointer 5 goes down into slot 0, pointer 7 joins at index 1 into slot 1, and the move
        // reports both. When 5 lifts, slot 0 is freed, so pointer 9 takes slot 0 again instead of
        // slot 2. The cancel then releases 7 and 9, which gives the ups 0:0 0:1 0:0.
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        assertTrue(mActivity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 5)));
        mActivity.onTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 5, 7));
        mActivity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen, 5, 7));
        mActivity.onTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), screen, 5, 7));
        mActivity.onTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 7, 9));
        mActivity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, screen, 7, 9));

        assertEquals("0:0 0:1 0:0", windowIds("onTouchDown"));
        assertEquals("0:0 0:1", windowIds("onTouchMove"));
        assertEquals("0:0 0:1 0:0", windowIds("onTouchUp"));
        List<NativeEngine.Call> ups = NativeEngine.calls("onTouchUp");
        // The second down is pointer 7 at index 1, so its coordinates are 20 and 40 and its size
        // is 0.5.
        assertEquals("onTouchDown(0, 1, 20, 40, 0.5)", NativeEngine.calls("onTouchDown").get(1).toString());
        // The sixth argument of onTouchUp is 0 for the ordinary lift and 1 for both releases
        // caused by ACTION_CANCEL.
        assertEquals(0, ups.get(0).args[5]);
        assertEquals(1, ups.get(1).args[5]);
        assertEquals(1, ups.get(2).args[5]);
    }

    @Test
    public void touchpadEventsGoToDeviceOne()
    {
        // The launch registers a touchpad listener through JNI_setTouchpadListener; the call's
        // second argument is the listener that receives touchpad events.
        View.OnTouchListener listener = (View.OnTouchListener)NativeEngine.calls("JNI_setTouchpadListener").get(0).args[1];
        assertTrue(listener.onTouch(null, touch(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHPAD, 3)));
        // Pointer id 3 on the touchscreen does not clash with id 3 on the touchpad, because each
        // device keeps its own slots and both get slot 0. A touchpad-source up sent through
        // onTouchEvent is still routed to device 1.
        mActivity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 3));
        mActivity.onTouchEvent(touch(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHPAD, 3));

        assertEquals("1:0 0:0", windowIds("onTouchDown"));
        assertEquals("1:0", windowIds("onTouchUp"));
    }

    @Test
    public void pointerIndexPastTheCountOrNoInputIsRejected()
    {
        // Index 2 is out of range when there are only two pointers, so the event is refused before
        // any down is logged.
        assertFalse(mActivity.onTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), InputDevice.SOURCE_TOUCHSCREEN, 1, 2)));
        assertTrue(NativeEngine.calls("onTouchDown").isEmpty());

        // A second activity that is never given an input handler returns false for touches and
        // keys alike.
        ZActivity bare = ZActivityLauncher.launch();
        assertFalse(bare.onTouchEvent(touch(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 1)));
        assertFalse(bare.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(NativeEngine.calls("onTouchDown").isEmpty());
    }

    @Test
    public void keysForwardScanCodeAltAndCancel()
    {
        // KEYCODE_A is 29 and scan code 30 is passed through unchanged. The down carries Alt and
        // the up carries FLAG_CANCELED, and the trailing arguments are checked against the literal
        // values shown.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_ALT_ON, 0, 30);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30, KeyEvent.FLAG_CANCELED);
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertTrue(mActivity.onKeyUp(KeyEvent.KEYCODE_A, up));

        assertEquals("onButtonDown(29, 30, 1)", NativeEngine.calls("onButtonDown").get(0).toString());
        assertEquals("onButtonUp(29, 30, 1, 0)", NativeEngine.calls("onButtonUp").get(0).toString());
    }

    /**
     * Searches a view tree depth-first for the first EditText and returns null when there is none.
     */
    private static EditText findEditText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText)view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            EditText found = findEditText(((ViewGroup)view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the soft keyboard, requires showSIP to report success and the newest dialog to be
     * showing, and returns the dialog's text field.
     */
    private EditText showSIP(int flags, String hint)
    {
        assertTrue(mActivity.showSIP(flags, hint));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return findEditText(dialog.getWindow().getDecorView());
    }

    @Test
    public void softKeyboardEditorActionSendsTheText()
    {
        // Flag 0x1 with the hint Name: the field shows the hint and the keyboard counts as active.
        EditText field = showSIP(0x1, "Name");
        assertEquals("Name", field.getHint().toString());
        assertTrue(mActivity.isSIPActive());
        field.setText("Hero");
        // An Enter key-up marked FLAG_EDITOR_ACTION submits the field: the text goes out with code
        // 1 and the dialog closes.
        field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_EDITOR_ACTION));

        assertEquals("onTextInput(Hero, 1)", NativeEngine.calls("onTextInput").get(0).toString());
        assertFalse(mActivity.isSIPActive());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Closing or cancelling after the dialog is gone sends nothing more, so exactly one
        // onTextInput stays logged.
        mActivity.closeSIP();
        mActivity.cancelSIP();
        assertEquals(1, NativeEngine.calls("onTextInput").size());
    }

    @Test
    public void softKeyboardBackCancels()
    {
        EditText field = showSIP(0x1, "");
        field.setText("ignored");
        // Back is consumed on key down and cancels on key up. The typed text is dropped, and an
        // empty string goes out with code 2.
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        field.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals("onTextInput(, 2)", NativeEngine.calls("onTextInput").get(0).toString());
        assertFalse(mActivity.isSIPActive());

        showSIP(0x1, "");
        // Cancelling the dialog itself takes the same path, but its listener runs from a queued
        // message, so the main looper must be idled before the call appears.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onTextInput(, 2)", NativeEngine.calls("onTextInput").get(1).toString());
        assertFalse(mActivity.isSIPActive());
    }

    @Test
    public void softKeyboardFlagsShapeTheField()
    {
        // Flags 0x2 and 0x4 together give a numeric, single-line field with masked input; flag 0x8
        // gives a multi-line text field.
        EditText numeric = showSIP(0x2 | 0x4, "PIN");
        assertEquals(InputType.TYPE_CLASS_NUMBER, numeric.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(numeric.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(1, numeric.getMaxLines());

        EditText multiLine = showSIP(0x8, "Notes");
        // Opening a second keyboard removes the first field from the window, and cancelSIP then
        // reports an empty string with code 2.
        assertFalse(numeric.isAttachedToWindow());
        assertTrue((multiLine.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        mActivity.cancelSIP();
        assertEquals("onTextInput(, 2)", NativeEngine.calls("onTextInput").get(0).toString());
    }

    @Test
    public void inputQueriesAnswerFromTheHostDevices()
    {
        // Registers a touchscreen with ranges 0–479 by 0–799, a touchpad with 0–966 by 0–360, and
        // the distinct multi-touch feature, so that the queries below have host facts to read.
        InputManager inputManager = (InputManager)mActivity.getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(11).setSources(InputDevice.SOURCE_TOUCHSCREEN)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, 479, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN, 0, 799, 0, 0, 0).build());
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(12).setSources(InputDevice.SOURCE_TOUCHPAD)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHPAD, 0, 966, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHPAD, 0, 360, 0, 0, 0).build());
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);

        ZActivityInput input = new ZActivityInput(mActivity);
        View decor = mActivity.getWindow().getDecorView();
        // Queries 1 and 2 follow the decor view's size, and queries 4 and 5 follow the touchpad's
        // X and Y maxima. An unknown query such as 42 yields 0. The other values are the ones
        // expected with these devices present.
        assertEquals(decor.getWidth(), input.query(1, 0), 0);
        assertEquals(decor.getHeight(), input.query(2, 0), 0);
        assertEquals(4, input.query(3, 0), 0);
        assertEquals(966, input.query(4, 0), 0);
        assertEquals(360, input.query(5, 0), 0);
        assertEquals(2, input.query(6, 0), 0);
        assertEquals(0, input.query(7, KeyEvent.KEYCODE_BUTTON_Z), 0);
        assertEquals(1, input.query(8, 0), 0);
        assertEquals(1, input.query(9, 0), 0);
        assertEquals(0, input.query(42, 0), 0);
    }

    @Test
    public void inputQueriesWithoutDevicesOrFeatures()
    {
        ZActivityInput input = new ZActivityInput(mActivity);
        // With no devices or features registered, queries 3, 4 and 9 fall back to 1, 1 and 0.
        assertEquals(1, input.query(3, 0), 0);
        assertEquals(1, input.query(4, 0), 0);
        assertEquals(0, input.query(9, 0), 0);
    }
}
