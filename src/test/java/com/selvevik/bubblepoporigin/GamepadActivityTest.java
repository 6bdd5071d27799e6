/*
 * Feeds GamepadActivity events from the Controllers helpers and checks the array that its static
 * readState() returns for the engine. Beyond the seven entries poll() keeps, 7 and 8 hold the
 * selected pad's id and vendor id, and 9 holds a version that rises when another pad is selected.
 * Pressed and released are edges that each readState() clears, so a second poll shows zeros there.
 */
package com.selvevik.bubblepoporigin;

import static com.selvevik.bubblepoporigin.Controllers.connect;
import static com.selvevik.bubblepoporigin.Controllers.key;
import static com.selvevik.bubblepoporigin.Controllers.move;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GamepadActivityTest {
    private static final int DOWN = KeyEvent.ACTION_DOWN;
    private static final int UP = KeyEvent.ACTION_UP;

    private GamepadActivity activity;
    private InputDevice pad;

    @Before
    public void start() {
        pad = connect();
        activity = Robolectric.buildActivity(GamepadActivity.class).setup().get();
    }

    /** stick x, stick y, d-pad x, d-pad y, held, pressed, released */
    private static float[] poll() {
        return Arrays.copyOf(GamepadActivity.readState(), 7);
    }

    @Test
    public void enginePollsTheControllerState() {
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_BUTTON_START));
        activity.dispatchGenericMotionEvent(move(pad, 0.5f, -0.25f, 0f, 1f, 0f, 0f));
        float[] state = GamepadActivity.readState();
        // A is bit 1 and Start is bit 64, hence 65. Stick y and hat y come out negated, so -0.25
        // reads 0.25 and a hat y of 1 reads -1.
        assertArrayEquals(new float[] { 0.5f, 0.25f, 0f, -1f, 65, 65, 0, pad.getId(), pad.getVendorId() },
            Arrays.copyOf(state, 9), 0f);

        activity.dispatchKeyEvent(key(pad, UP, KeyEvent.KEYCODE_BUTTON_A));
        // A's release leaves 64 held and reports bit 1 as released for one poll only.
        assertArrayEquals(new float[] { 0.5f, 0.25f, 0f, -1f, 64, 0, 1 }, poll(), 0f);
        assertArrayEquals(new float[] { 0.5f, 0.25f, 0f, -1f, 64, 0, 0 }, poll(), 0f);
    }

    @Test
    public void stickDeadZoneTriggersAndDpadKeys() {
        activity.dispatchGenericMotionEvent(move(pad, 0.1f, -0.05f, 0f, 0f, 0.6f, 0.5f));
        // Within the flat the stick reads 0; the left trigger passes 0.55, the right does not.
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 128, 128, 0 }, poll(), 0f);
        activity.dispatchGenericMotionEvent(move(pad, 0f, 0f, 0f, 0f, 0.4f, 0f));
        // At 0.4 the left trigger stays held with no new press, and at 0.3 it lets go, so the
        // release point sits below the 0.55 press point.
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 128, 0, 0 }, poll(), 0f);
        activity.dispatchGenericMotionEvent(move(pad, 0f, 0f, 0f, 0f, 0.3f, 0f));
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 0, 0, 128 }, poll(), 0f);

        // The R2 key holds its bit whatever the axis says, until it is released.
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_BUTTON_R2));
        activity.dispatchGenericMotionEvent(move(pad, 0f, 0f, 0f, 0f, 0f, 0f));
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 256, 256, 0 }, poll(), 0f);
        activity.dispatchKeyEvent(key(pad, UP, KeyEvent.KEYCODE_BUTTON_R2));
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 0, 0, 256 }, poll(), 0f);

        // D-pad keys give the direction while the hat is idle; their bits are not reported.
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertArrayEquals(new float[] { 0f, 0f, -1f, 1f, 0, 0, 0 }, poll(), 0f);
        activity.dispatchGenericMotionEvent(move(pad, 0f, 0f, 1f, 0f, 0f, 0f));
        // The hat's non-zero x replaces the key's -1, while its idle y leaves the key's up in
        // place, so each axis is chosen separately.
        assertArrayEquals(new float[] { 0f, 0f, 1f, 1f, 0, 0, 0 }, poll(), 0f);
    }

    @Test
    public void secondControllerTakesOverWhenUsedAndFocusLossClears() {
        InputDevice second = connect();
        activity.dispatchKeyEvent(key(pad, DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // The version is noted before the second pad acts, to show later that only a real takeover
        // changes it.
        int version = (int) GamepadActivity.readState()[9];

        // A resting stick and a key-up from the other controller do not take it over.
        activity.dispatchGenericMotionEvent(move(second, 0.1f, 0.1f, 0f, 0f, 0f, 0f));
        activity.dispatchKeyEvent(key(second, UP, KeyEvent.KEYCODE_BUTTON_Y));
        float[] state = GamepadActivity.readState();
        assertEquals(4f, state[4], 0f);
        assertEquals(pad.getId(), (int) state[7]);
        assertEquals(version, (int) state[9]);

        activity.dispatchKeyEvent(key(second, DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        state = GamepadActivity.readState();
        // Y's key-down takes over: only its 8 is held and pressed, X's bit is gone with the first
        // pad, and the version rises by one.
        assertArrayEquals(new float[] { 8, 8, second.getId(), second.getVendorId(), version + 1 },
            new float[] { state[4], state[5], state[7], state[8], state[9] }, 0f);

        activity.onWindowFocusChanged(false);
        // Losing window focus zeroes all seven entries, with no release reported for the held Y.
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0f, 0, 0, 0 }, poll(), 0f);
    }
}
