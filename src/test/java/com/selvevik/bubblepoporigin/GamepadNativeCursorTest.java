/*
 * Checks that once GamepadActivity has selected a controller, another activity of the app gets a
 * cursor overlay driven by that controller. The overlay is a decor-view child whose class is named
 * Cursor, and the window's callback is wrapped so pad events pass through it first. A shows the
 * cursor and then taps, the stick moves it frame by frame, and other keys reach the activity.
 * Pausing the screen removes both the overlay and the wrapper.
 */
package com.selvevik.bubblepoporigin;

import static com.selvevik.bubblepoporigin.Controllers.connect;
import static com.selvevik.bubblepoporigin.Controllers.key;
import static com.selvevik.bubblepoporigin.Controllers.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadNativeCursorTest {
    /** Another screen of the app, noting the touches and keys that reach it. */
    public static class OtherScreen extends Activity {
        final List<MotionEvent> touches = new ArrayList<>();
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // obtain(event) keeps a copy, so the recorded events stay readable after dispatch
            // returns.
            touches.add(MotionEvent.obtain(event));
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Action times 1000 plus key code packs both into one number: a down gives the bare
            // code, and an up gives 1000 more.
            keys.add(event.getAction() * 1000 + event.getKeyCode());
            return true;
        }
    }

    private static View cursorOf(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Matching on the simple name Cursor finds the overlay without naming its type; null
            // means no overlay is attached.
            if (root.getChildAt(i).getClass().getSimpleName().equals("Cursor")) return root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void gamepadDrivesAnotherScreenThroughTheCursor() {
        // Frames follow the clock, as at a real display's vsync, so the cursor's frame loop ends.
        ShadowChoreographer.setPaused(true);
        InputDevice pad = connect();
        Robolectric.buildActivity(GamepadActivity.class).setup();
        GamepadActivity.readState(); // the engine's poll selects the controller
        ActivityController<OtherScreen> controller = Robolectric.buildActivity(OtherScreen.class).setup();
        OtherScreen screen = controller.get();
        // The attach and the window's focus each wait for the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View cursor = cursorOf(screen);
        Window.Callback callback = screen.getWindow().getCallback();
        // The window's callback is no longer the activity itself, so the overlay sees events
        // before the screen does.
        assertNotSame(screen, callback);
        assertEquals(View.GONE, cursor.getVisibility());

        // The first A press only shows the cursor; the second taps where it stands.
        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(View.VISIBLE, cursor.getVisibility());
        assertTrue(screen.touches.isEmpty());
        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        View root = screen.getWindow().getDecorView();
        assertEquals(2, screen.touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, screen.touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, screen.touches.get(1).getAction());
        float x = screen.touches.get(0).getX();
        // The tap lands at the root's centre within 1 px, so a newly shown cursor starts in the
        // middle of the window.
        assertEquals(root.getWidth() / 2f, x, 1f);
        assertEquals(root.getHeight() / 2f, screen.touches.get(0).getY(), 1f);

        // A full stick to the right moves it over the next frames; the activity never sees it.
        assertTrue(callback.dispatchGenericMotionEvent(move(pad, 1f, 0f, 0f, 0f, 0f, 0f)));
        // Ten 20 ms idles advance the clock by 200 ms, during which the frame loop moves the
        // cursor.
        for (int frame = 0; frame < 10; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        float moved = cursor.getTranslationX() + cursor.getWidth() / 2f;
        // The cursor's centre must end more than 50 px right of the first tap.
        assertTrue("cursor at " + moved, moved > x + 50);

        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        callback.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        // The cursor does not use B, which reaches the activity as a down, the bare code, then an
        // up, 1000 more.
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_B, 1000 + KeyEvent.KEYCODE_BUTTON_B), screen.keys);

        controller.pause();
        // Pausing detaches the overlay and gives the window back its original callback.
        assertNull(cursorOf(screen));
        assertSame(screen, screen.getWindow().getCallback());
    }
}
