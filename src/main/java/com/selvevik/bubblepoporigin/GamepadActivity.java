/*
 * Keeps one controller's stick, hat, trigger and button state in static fields. Key and generic
 * motion events update these fields, readState reads them, and all access happens under the class
 * lock. Input from a controller other than the selected one is dropped unless it is real
 * interaction; in that case the new controller takes over, its state is cleared and the device
 * version rises. readState also drops a disconnected device and scans for a new controller at most
 * once a second. It clears the pressed and released edges it returns, so each edge reaches one
 * poll. Losing window focus clears all input but keeps the selected device.
 */
package com.selvevik.bubblepoporigin;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.p1splatform.core.CustomActivity;

/**
 * Tracks the state of one game controller from key and motion events so that
 * it can be polled with readState().
 */
public class GamepadActivity extends CustomActivity {
    /**
     * Trigger axis positions scaled to 0..1, kept so the L2 and R2 keys can be combined with the
     * axes.
     */
    private static float leftTrigger;
    private static float rightTrigger;
    /**
     * True while the L2 or R2 key is down; this keeps the matching trigger button held whatever
     * the axis says.
     */
    private static boolean leftTriggerKey;
    private static boolean rightTriggerKey;
    /**
     * Hat axis values with Y negated, so up is positive.
     */
    private static float hatX;
    private static float hatY;
    /**
     * Left stick after the flat dead zone, with Y negated so up is positive.
     */
    private static float leftX;
    private static float leftY;
    // Button bits: A 1, B 2, X 4, Y 8, L1 16, R1 32, START 64, L2 128, R2 256,
    // d-pad left 512, right 1024, up 2048, down 4096.
    private static int held;
    /**
     * Bits that went down or up since the last readState call.
     */
    private static int pressed;
    private static int released;
    /**
     * Selected device id, or -1 when none is selected. vendorId belongs to this device, and
     * deviceVersion counts how many times a device has been selected.
     */
    private static int deviceId = -1;
    private static int vendorId;
    private static int deviceVersion;
    /**
     * Uptime in milliseconds before which no new controller scan is made.
     */
    private static long nextDeviceScan;

    /**
     * Values inside the axis flat range read as zero: with flat 0.1, 0.08 becomes 0 but 0.12 is
     * kept. An axis with no range is passed through unchanged.
     */
    static float axis(MotionEvent event, int axis) {
        InputDevice.MotionRange range = event.getDevice().getMotionRange(axis, event.getSource());
        float value = event.getAxisValue(axis);
        return range != null && Math.abs(value) <= range.getFlat() ? 0f : value;
    }

    private static void clear() {
        held = pressed = released = 0;
        leftX = leftY = hatX = hatY = leftTrigger = rightTrigger = 0f;
        leftTriggerKey = rightTriggerKey = false;
    }

    /**
     * Only devices with a joystick or gamepad source and both X and Y joystick axes count as
     * controllers.
     */
    static boolean isController(InputDevice device) {
        if (device == null) return false;
        int sources = device.getSources();
        boolean game = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
            (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        return game && device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
            && device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    }

    /**
     * The returned floats are stick X and Y, d-pad X and Y, the held, pressed and released bits,
     * then device id, vendor id and device version.
     */
    public static synchronized float[] readState() {
        if (deviceId >= 0 && InputDevice.getDevice(deviceId) == null) {
            deviceId = -1;
            clear();
        }
        long now = SystemClock.uptimeMillis();
        // With no device selected, the first controller found is taken and the scan stops there.
        if (deviceId < 0 && now >= nextDeviceScan) {
            nextDeviceScan = now + 1000L;
            for (int id : InputDevice.getDeviceIds()) if (selectDevice(InputDevice.getDevice(id), false)) break;
        }
        // Without hat axis input the d-pad buttons give the hat direction.
        float dpadX = hatX != 0f ? hatX : ((held & 1024) != 0 ? 1f : 0f)
            - ((held & 512) != 0 ? 1f : 0f);
        // For example, with both right (1024) and left (512) held and no hat input, X is 1 - 1 =
        // 0.
        float dpadY = hatY != 0f ? hatY : ((held & 2048) != 0 ? 1f : 0f)
            - ((held & 4096) != 0 ? 1f : 0f);
        // Only the lower nine button bits are reported; the d-pad bits are left out.
        float[] state = new float[] { leftX, leftY, dpadX, dpadY, held & 0x1ff, pressed & 0x1ff, released & 0x1ff,
            deviceId, vendorId, deviceVersion };
        // Edges are consumed here, so a press is not reported again by the next poll.
        released = pressed = 0;
        return state;
    }

    /**
     * Passive input from another controller leaves the selection as it is. Interaction from
     * another controller takes over, clears the state and bumps deviceVersion. Returns whether
     * this device is the selected one afterwards.
     */
    private static boolean selectDevice(InputDevice device, boolean interaction) {
        if (!isController(device)) return false;
        if (deviceId >= 0 && InputDevice.getDevice(deviceId) == null) {
            deviceId = -1;
            clear();
        }
        if (deviceId < 0 || interaction && deviceId != device.getId()) {
            deviceId = device.getId();
            vendorId = device.getVendorId();
            deviceVersion += 1;
            clear();
        }
        return deviceId == device.getId();
    }

    static synchronized int selectedDeviceId() {
        return deviceId;
    }

    /**
     * Marks pressed or released only when the held bit actually changes, so repeated downs count
     * once.
     */
    private static void setButton(int bit, boolean down) {
        if (down && (held & bit) == 0) pressed |= bit;
        if (!down && (held & bit) != 0) released |= bit;
        if (down) held |= bit;
        else held &= ~bit;
    }

    /**
     * Falls back to the secondary axis when the primary is missing, then scales the value from the
     * range minimum. For example, min -1, range 2 and value 0 give 0.5; results are clamped to
     * 0..1.
     */
    private static float trigger(MotionEvent event, int primary, int secondary) {
        InputDevice device = event.getDevice();
        int axis = device.getMotionRange(primary, event.getSource()) != null ? primary : secondary;
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range == null || range.getRange() <= 0f) return 0f;
        return Math.max(0f, Math.min(1f, (event.getAxisValue(axis) - range.getMin()) / range.getRange()));
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        synchronized (GamepadActivity.class) {
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK
                    && event.getAction() == MotionEvent.ACTION_MOVE
                    && isController(event.getDevice())) {
                float x = axis(event, MotionEvent.AXIS_X);
                float y = -axis(event, MotionEvent.AXIS_Y);
                float hx = axis(event, MotionEvent.AXIS_HAT_X);
                float hy = -axis(event, MotionEvent.AXIS_HAT_Y);
                float lt = trigger(event, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE);
                float rt = trigger(event, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS);
                // 0.0324 is 0.18 squared, so the stick counts as interaction once it moves beyond
                // radius 0.18.
                boolean interaction = x * x + y * y > 0.0324f || hx != 0f || hy != 0f
                    || lt > 0.55f || rt > 0.55f;
                if (selectDevice(event.getDevice(), interaction)) {
                    leftX = x;
                    leftY = y;
                    hatX = hx;
                    hatY = hy;
                    leftTrigger = lt;
                    rightTrigger = rt;
                    // The trigger button goes down above 0.55 and stays down until the axis is at
                    // 0.35 or below, unless the key still holds it.
                    setButton(128,
                        leftTriggerKey || lt > ((held & 128) != 0 ? 0.35f : 0.55f));
                    setButton(256,
                        rightTriggerKey || rt > ((held & 256) != 0 ? 0.35f : 0.55f));
                }
                // Joystick moves from any controller are consumed, even when another device stays
                // selected.
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys outside the gamepad-button and d-pad ranges, and keys from non-controllers, get the
        // default handling.
        if ((event.getKeyCode() < KeyEvent.KEYCODE_BUTTON_A || event.getKeyCode() > KeyEvent.KEYCODE_BUTTON_MODE)
                && (event.getKeyCode() < KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() > KeyEvent.KEYCODE_DPAD_CENTER)
                || !isController(event.getDevice())) {
            return super.dispatchKeyEvent(event);
        }
        synchronized (GamepadActivity.class) {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            // Only a first key down may switch the selected controller; repeats and key ups
            // cannot.
            if (selectDevice(event.getDevice(), down && event.getRepeatCount() == 0)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP: setButton(2048, down); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: setButton(4096, down); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: setButton(512, down); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: setButton(1024, down); break;
                    case KeyEvent.KEYCODE_BUTTON_A: setButton(1, down); break;
                    case KeyEvent.KEYCODE_BUTTON_B: setButton(2, down); break;
                    case KeyEvent.KEYCODE_BUTTON_X: setButton(4, down); break;
                    case KeyEvent.KEYCODE_BUTTON_Y: setButton(8, down); break;
                    case KeyEvent.KEYCODE_BUTTON_L1: setButton(16, down); break;
                    case KeyEvent.KEYCODE_BUTTON_R1: setButton(32, down); break;
                    // After the key is released, the trigger button stays down while the axis is
                    // above 0.35.
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        leftTriggerKey = down;
                        setButton(128,
                            down || leftTrigger > 0.35f);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        rightTriggerKey = down;
                        setButton(256,
                            down || rightTrigger > 0.35f);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        setButton(64, down);
                        break;
                }
            }
        }
        // Controller keys are consumed whether or not the device is selected and whether or not
        // the key is mapped.
        return true;
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        GamepadNativeCursor.install(getApplication());
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Clears all buttons and axes so nothing stays held after focus is lost, while the
        // selected device is kept.
        if (!focused) {
            synchronized (GamepadActivity.class) {
                clear();
            }
        }
        super.onWindowFocusChanged(focused);
    }
}
