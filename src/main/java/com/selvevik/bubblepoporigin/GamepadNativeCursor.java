/*
 * Registers once as an application lifecycle listener and, when an activity other than
 * GamepadActivity resumes while a controller is connected, adds a small Cursor view to that
 * activity's decor view. The Cursor replaces the window callback with a dynamic proxy, so gamepad
 * keys and joystick motion are consumed before they reach the activity, and every other call is
 * forwarded to the original callback. An animation-frame loop moves the cursor from hat, d-pad or
 * stick state. The A or center button becomes synthetic touchscreen down, move and up events at
 * the cursor. Construction must be followed by attach; close undoes both.
 */
package com.selvevik.bubblepoporigin;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Draws a simulated pointer over activities other than GamepadActivity so a gamepad can drive their touch input. */
public final class GamepadNativeCursor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "GamepadNativeCursor";

    /**
     * Set only after registration succeeds, so repeated install calls add one listener and a
     * failed registration can be retried.
     */
    private static boolean installed;

    /**
     * Activity accepted for a cursor; cleared by release, which is how a stale posted attach task
     * detects that it should do nothing.
     */
    private Activity resumed;
    /**
     * At most one live Cursor, owned and closed by this listener.
     */
    private Cursor cursor;

    private GamepadNativeCursor() {}

    /**
     * Returns true on the first connected device id that GamepadActivity.isController accepts; it
     * is checked on resume, in the deferred attach and on every frame.
     */
    private static boolean hasController() {
        int[] ids = InputDevice.getDeviceIds();
        for (int i = 0; i < ids.length; ++i) {
            if (GamepadActivity.isController(InputDevice.getDevice(ids[i]))) return true;
        }
        return false;
    }

    static void install(Application application) {
        if (installed) return;
        try {
            application.registerActivityLifecycleCallbacks(new GamepadNativeCursor());
            installed = true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Cannot register SDK cursor", error);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Releasing first closes any cursor left on a previous activity and restores its window
        // callback before a new one is considered.
        release();
        if (activity instanceof GamepadActivity) return;
        if (!hasController()) return;
        resumed = activity;
        // Attaching is deferred to the decor view's queue; the check inside drops the work if
        // another activity resumed, an earlier post already attached, this one is finishing, or
        // the controller left meanwhile.
        activity.getWindow().getDecorView().post(() -> {
            if (resumed != activity || cursor != null || activity.isFinishing() || activity.isDestroyed() || !hasController()) return;
            try {
                cursor = new Cursor(activity);
                cursor.attach();
            } catch (RuntimeException error) {
                Log.e(TAG, "Cannot attach SDK cursor", error);
                // If attach failed after the cursor was assigned, release closes it and puts the
                // original window callback back.
                release();
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause or destroy events for activities other than the tracked one leave the cursor
        // alone.
        if (resumed == activity) release();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (resumed == activity) release();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Clears resumed even when no cursor exists, so a pending attach post for that activity drops
     * out.
     */
    private void release() {
        resumed = null;
        if (cursor == null) return;
        cursor.close();
        cursor = null;
    }

    /**
     * Acts as the window callback's InvocationHandler and as the Runnable reposted every animation
     * frame, so all of its state is touched from the UI thread.
     */
    private static final class Cursor extends View implements InvocationHandler, Runnable {
        private final Window window;
        private final ViewGroup root;
        /**
         * Callback present at construction; unhandled calls and synthetic touches go straight to
         * it.
         */
        private final Window.Callback original;
        private final Window.Callback callback;
        /**
         * Visible display frame in decor-view coordinates, clipped to the view; the cursor centre
         * is clamped inside it.
         */
        private final Rect bounds = new Rect();
        private final int[] origin = new int[2];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private final int cursorSize;

        /**
         * Controller whose input drives the cursor; set to -1 by run once that device disappears.
         */
        private int deviceId;
        /**
         * Time of the last cancel; key downs whose downTime is earlier are ignored, so a press
         * held across a reset cannot act.
         */
        private long epoch;
        /**
         * downTime of the B press being passed to the activity, or -1 when none.
         */
        private long backDownTime = -1;
        private long lastFrame;
        private long touchStart;
        private float x;
        private float y;
        private float stickX;
        private float stickY;
        private float hatX;
        private float hatY;
        /**
         * Held d-pad keys as bits: 1 left, 2 right, 4 up, 8 down.
         */
        private int directions;
        /**
         * Key that started the current synthetic touch; only its release ends it.
         */
        private int confirmKey = -1;
        private boolean visible;
        private boolean positioned;
        private boolean touching;
        private boolean running;

        private Cursor(Activity activity) {
            super(activity);
            window = activity.getWindow();
            root = (ViewGroup) window.getDecorView();
            original = window.getCallback();
            callback = (Window.Callback) Proxy.newProxyInstance(
                GamepadNativeCursor.class.getClassLoader(),
                new Class[] { Window.Callback.class },
                this
            );
            density = getResources().getDisplayMetrics().density;
            // 32 dp rounded up, e.g. density 2.75 gives 88 px.
            cursorSize = (int) Math.ceil(32 * density);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            deviceId = GamepadActivity.selectedDeviceId();
            updateBounds();
            // Both start now, so keys already held at attach are ignored and the first frame's
            // delta stays small.
            epoch = lastFrame = SystemClock.uptimeMillis();
        }

        /**
         * running is set before the proxy is installed so the first routed event is handled, and
         * the frame loop starts last.
         */
        private void attach() {
            running = true;
            ViewGroup.LayoutParams layout = new FrameLayout.LayoutParams(cursorSize, cursorSize, Gravity.LEFT | Gravity.TOP);
            root.addView(this, layout);
            render();
            window.setCallback(callback);
            root.postOnAnimation(this);
            Log.d(TAG, "Attached to " + getContext().getClass().getName());
        }

        /**
         * Cancels any synthetic touch while the original callback is still reachable, then
         * restores it only if the proxy is still installed, leaving any callback set afterwards in
         * place.
         */
        private void close() {
            running = false;
            try {
                cancelInput();
            } catch (RuntimeException error) {
                Log.e(TAG, "Cannot cancel SDK gesture", error);
            }
            root.removeCallbacks(this);
            root.removeView(this);
            if (window.getCallback() == callback) window.setCallback(original);
        }

        /**
         * Returning TRUE consumes the event; real touches, mouse motion and focus changes hide the
         * cursor and cancel its gesture, but are still forwarded. On an exception the cursor
         * closes, and the key or motion event involved is consumed.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (running) {
                String name = method.getName();
                try {
                    if (name.equals("dispatchGenericMotionEvent")) {
                        MotionEvent event = (MotionEvent) args[0];
                        if (motion(event)) return Boolean.TRUE;
                        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                            cancelInput();
                            visible = false;
                            render();
                        }
                    }
                    if (name.equals("dispatchKeyEvent") && key((KeyEvent) args[0])) return Boolean.TRUE;
                    if (name.equals("dispatchTouchEvent") || name.equals("onWindowFocusChanged")) {
                        cancelInput();
                        visible = false;
                        render();
                    }
                } catch (RuntimeException error) {
                    Log.e(TAG, "SDK cursor input failed", error);
                    close();
                    if (name.equals("dispatchKeyEvent") || name.equals("dispatchGenericMotionEvent")) return Boolean.TRUE;
                }
            }
            try {
                // Unwraps InvocationTargetException so callers see the exception the original
                // callback threw.
                return method.invoke(original, args);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }

        /**
         * Only button and d-pad key codes from a controller are intercepted; other keys return
         * false and reach the activity normally.
         */
        private boolean key(KeyEvent event) {
            int key = event.getKeyCode();
            boolean pad = (key >= KeyEvent.KEYCODE_BUTTON_A && key <= KeyEvent.KEYCODE_BUTTON_MODE)
                || (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER);
            if (!pad || !GamepadActivity.isController(event.getDevice())) return false;
            // Pad keys are swallowed without acting while the window lacks focus, and so are
            // actions other than down and up.
            if (!root.hasWindowFocus()) return true;
            if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return true;
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            // A fresh press from another controller switches control to it; that press does
            // nothing else.
            if (event.getDevice().getId() != deviceId) {
                if (down && event.getDownTime() >= epoch && !event.isCanceled() && event.getRepeatCount() == 0) {
                    select(event.getDevice());
                }
                return true;
            }
            if (event.isCanceled()) {
                cancelInput();
                return true;
            }
            // B is routed before the epoch and repeat checks because back applies its own.
            if (key == KeyEvent.KEYCODE_BUTTON_B) return back(event, down);
            if (down && event.getDownTime() < epoch) return true;
            if (event.getRepeatCount() != 0) return true;

            if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!down || visible) confirm(key, down);
            } else {
                int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? 1
                    : key == KeyEvent.KEYCODE_DPAD_RIGHT ? 2
                    : key == KeyEvent.KEYCODE_DPAD_UP ? 4
                    : key == KeyEvent.KEYCODE_DPAD_DOWN ? 8
                    : 0;
                // Example: holding left (1) and right (2) gives 3, which run turns into horizontal
                // 1 - 1 = 0.
                directions = down ? directions | direction : directions & ~direction;
            }
            if (down) visible = true;
            render();
            invalidate();
            return true;
        }

        /**
         * A fresh B press after epoch cancels any touch, records its downTime and returns false,
         * so it reaches the activity. Its repeats and release also pass, and release clears the
         * record; B events with any other downTime are consumed.
         */
        private boolean back(KeyEvent event, boolean down) {
            if (down && event.getRepeatCount() == 0) {
                if (event.getDownTime() < epoch) return true;
                cancelInput();
                backDownTime = event.getDownTime();
                visible = true;
                render();
                invalidate();
            } else if (backDownTime < 0 || backDownTime != event.getDownTime()) return true;
            if (!down) backDownTime = -1;
            return false;
        }

        /**
         * Only joystick-source ACTION_MOVE events from a controller are handled; a different
         * controller is ignored while its stick is within the 0.18 dead zone and its hat is
         * centred.
         */
        private boolean motion(MotionEvent event) {
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE
                || !GamepadActivity.isController(event.getDevice())) return false;
            float rawX = GamepadActivity.axis(event, MotionEvent.AXIS_X);
            float rawY = GamepadActivity.axis(event, MotionEvent.AXIS_Y);
            float rawHatX = GamepadActivity.axis(event, MotionEvent.AXIS_HAT_X);
            float rawHatY = GamepadActivity.axis(event, MotionEvent.AXIS_HAT_Y);
            float magnitude = (float) Math.sqrt(rawX * rawX + rawY * rawY);
            if (event.getDevice().getId() != deviceId && magnitude <= 0.18f && rawHatX == 0 && rawHatY == 0) return true;
            select(event.getDevice());
            // Remaps the stick past the dead zone while keeping its direction, e.g. magnitude 0.59
            // gives (0.59 - 0.18) / 0.82 = 0.5 length, and any magnitude of 1 or more gives 1.
            float scale = magnitude <= 0.18f ? 0 : Math.min(1, (magnitude - 0.18f)
                / 0.82f) / magnitude;
            stickX = rawX * scale;
            stickY = rawY * scale;
            hatX = rawHatX;
            hatY = rawHatY;
            if (magnitude > 0.18f || rawHatX != 0 || rawHatY != 0) visible = true;
            render();
            return true;
        }

        /**
         * touchStart becomes the down time shared by every event of the gesture; nothing starts
         * while bounds is empty.
         */
        private void confirm(int key, boolean down) {
            if (down && !touching) {
                updateBounds();
                if (bounds.isEmpty()) return;
                touching = true;
                confirmKey = key;
                touchStart = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN);
            } else if (!down && touching && confirmKey == key) {
                touching = false;
                confirmKey = -1;
                touch(MotionEvent.ACTION_UP);
            }
        }

        /**
         * Switching controllers cancels the old one's gesture and motion; returns true if the
         * device was already selected.
         */
        private boolean select(InputDevice source) {
            if (deviceId == source.getId()) return true;
            cancelInput();
            deviceId = source.getId();
            visible = true;
            render();
            return false;
        }

        /**
         * Moving epoch forward means any key held since must be pressed again; an active touch
         * gets ACTION_CANCEL.
         */
        private void cancelInput() {
            epoch = SystemClock.uptimeMillis();
            backDownTime = -1;
            directions = 0;
            hatX = hatY = stickX = stickY = 0;
            if (touching) {
                touching = false;
                confirmKey = -1;
                touch(MotionEvent.ACTION_CANCEL);
                invalidate();
            }
        }

        /**
         * Sends a single-pointer event at the cursor straight to the original callback; going
         * through the proxy would hit its touch branch and hide the cursor.
         */
        private void touch(int action) {
            MotionEvent event = MotionEvent.obtain(touchStart, SystemClock.uptimeMillis(),
                action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            try {
                original.dispatchTouchEvent(event);
            } finally {
                event.recycle();
            }
        }

        @Override
        public void run() {
            if (!running) return;
            try {
                if (!hasController()) {
                    close();
                    return;
                }
                long now = SystemClock.uptimeMillis();
                // Clamped to 0 to 0.05 s, so after a stall the cursor jumps at most as far as 50
                // ms of movement.
                float delta = Math.min(0.05f, Math.max(0, (now - lastFrame) / 1000f));
                lastFrame = now;
                // Losing the device or window focus cancels and hides the cursor, and a vanished
                // device frees deviceId so select can take any controller.
                if ((deviceId >= 0 && InputDevice.getDevice(deviceId) == null) || !root.hasWindowFocus()) {
                    cancelInput();
                    visible = false;
                    if (InputDevice.getDevice(deviceId) == null) deviceId = -1;
                }
                updateBounds();
                // With no visible area the loop keeps running without moving the cursor.
                if (bounds.isEmpty()) {
                    render();
                    root.postOnAnimation(this);
                    return;
                }
                // Hat input wins over d-pad bits, and the stick is used only when both are
                // neutral.
                float horizontal = hatX != 0 ? hatX
                    : ((directions & 2) != 0 ? 1 : 0) - ((directions & 1) != 0 ? 1 : 0);
                float vertical = hatY != 0 ? hatY
                    : ((directions & 8) != 0 ? 1 : 0) - ((directions & 4) != 0 ? 1 : 0);
                if (horizontal == 0 && vertical == 0) {
                    horizontal = stickX;
                    vertical = stickY;
                }
                float magnitude = (float) Math.sqrt(horizontal * horizontal + vertical * vertical);
                // Full deflection crosses 75% of the visible height per second; dividing by the
                // magnitude keeps diagonals at that speed. Example: height 1000 and delta 0.016
                // give 12 px, while a d-pad diagonal of magnitude 1.414 gives 8.49 px per axis.
                float speed = bounds.height() * 0.75f * delta / Math.max(1, magnitude);
                float nextX = Math.max(bounds.left, Math.min(bounds.right - 1, x + horizontal * speed));
                float nextY = Math.max(bounds.top, Math.min(bounds.bottom - 1, y + vertical * speed));
                boolean moved = nextX != x || nextY != y;
                x = nextX;
                y = nextY;
                // Movement becomes ACTION_MOVE only while a synthetic touch is held.
                if (moved && touching) touch(MotionEvent.ACTION_MOVE);
                render();
                root.postOnAnimation(this);
            } catch (RuntimeException error) {
                Log.e(TAG, "SDK cursor frame failed", error);
                close();
            }
        }

        /**
         * Converts the screen-relative visible frame into decor-view coordinates and uses the
         * whole view if they do not overlap. Once the cursor is placed, any change in bounds
         * cancels input. The first non-empty bounds centre the cursor, and run clamps it again on
         * its next frame.
         */
        private void updateBounds() {
            Rect previous = new Rect(bounds);
            root.getWindowVisibleDisplayFrame(bounds);
            root.getLocationOnScreen(origin);
            bounds.offset(-origin[0], -origin[1]);
            if (!bounds.intersect(0, 0, root.getWidth(), root.getHeight())) bounds.set(0, 0, root.getWidth(), root.getHeight());
            if (positioned && (previous.left != bounds.left || previous.top != bounds.top
                || previous.right != bounds.right || previous.bottom != bounds.bottom)) {
                cancelInput();
            }
            if (!positioned && !bounds.isEmpty()) {
                x = bounds.exactCenterX();
                y = bounds.exactCenterY();
                positioned = true;
            }
        }

        private void render() {
            // The view sits at the top-left, so translating by half its size puts its centre at
            // (x, y).
            setVisibility(visible && positioned ? View.VISIBLE : View.GONE);
            setTranslationX(x - cursorSize * 0.5f);
            setTranslationY(y - cursorSize * 0.5f);
        }

        /**
         * Draws a 4 dp black ring under a 2 dp ring of radius 12 dp that is white, or cyan while
         * touching, plus a centre dot.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (!visible || !positioned) return;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * density);
            paint.setColor(0xff000000);
            canvas.drawCircle(cursorSize * 0.5f, cursorSize * 0.5f, 12 * density, paint);
            paint.setStrokeWidth(2 * density);
            paint.setColor(touching ? 0xff55ffff : 0xffffffff);
            canvas.drawCircle(cursorSize * 0.5f, cursorSize * 0.5f, 12 * density, paint);
            canvas.drawCircle(cursorSize * 0.5f, cursorSize * 0.5f, 2 * density, paint);
        }
    }
}
