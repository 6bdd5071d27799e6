/*
 * Registers fake gamepads with the shadow InputManager and builds key and joystick events from
 * them. Each event names the device twice, by id in its constructor and through
 * shadowOf(event).setDevice, so code reading either finds the same controller.
 */
package com.selvevik.bubblepoporigin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/** Game controllers as the host reports them, and their events. */
final class Controllers {
    private Controllers() {
    }

    /** Ids are new in every test, as GamepadActivity's selection outlives a test. */
    private static int lastId = 100;

    /** Connects a controller: a stick with a flat of 0.1, a hat and two triggers. */
    static InputDevice connect() {
        // Pre-incrementing from 100 gives 101, 102 and on, and each vendor id is 1000 more, so the
        // first pad is 101 with vendor 1101.
        int id = ++lastId;
        int joystick = InputDevice.SOURCE_JOYSTICK;
        InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setVendorId(1000 + id).setName("pad " + id)
            .setSources(InputDevice.SOURCE_GAMEPAD | joystick)
            .addMotionRange(MotionEvent.AXIS_X, joystick, -1f, 1f, 0.1f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_Y, joystick, -1f, 1f, 0.1f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_HAT_X, joystick, -1f, 1f, 0f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_HAT_Y, joystick, -1f, 1f, 0f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_LTRIGGER, joystick, 0f, 1f, 0f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_RTRIGGER, joystick, 0f, 1f, 0f, 0f, 0f)
            .build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    static KeyEvent key(InputDevice device, int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Repeat, meta state, scan code and flags are all 0. The source is gamepad, while move()
        // uses joystick.
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(device);
        return event;
    }

    /** A joystick move: stick x and y, hat x and y, left and right trigger. */
    static MotionEvent move(InputDevice device, float x, float y, float hatX, float hatY, float left, float right) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, left);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, right);
        long now = SystemClock.uptimeMillis();
        // One pointer, no meta or button state, precision 1, the pad's id, no edge flags, the
        // joystick source and no flags.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
            0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(device);
        return event;
    }
}
