/*
 * Reads an activity window's rotation, size and safe insets and packs them into an int array, or
 * returns null when no reliable reading is possible. On API 30 and later the size comes from the
 * current window metrics, and the display's own cutout is also used when the window fills the
 * default display. On API 29 it falls back to the decor view and reports no status bar height.
 * Cutout insets from the window insets, the window's cutout and the display cutout are merged by
 * taking the largest value on each side.
 */
package com.selvevik.bubblepoporigin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public final class FoldableWindowInsets {
    /**
     * A missing cutout gives zero on every side, so Insets.max can combine it with real cutouts.
     */
    private static Insets getSafeInsets(DisplayCutout cutout) {
        return cutout == null ? Insets.NONE : Insets.of(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }
    private FoldableWindowInsets() { }

    /**
     * True only when the device reports a hinge angle sensor; a null activity gives false.
     */
    public static boolean isFoldable(Activity activity) {
        return activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    /**
     * The result holds rotation, width, height, the left, top, right and bottom safe insets, then
     * the status bar top. Null comes back below API 29, for a finishing or destroyed activity, an
     * invalid display, no decor view, a zero size or missing insets.
     */
    public static int[] read(Activity activity) {
        if (Build.VERSION.SDK_INT < 29 || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        WindowManager windowManager = activity.getWindowManager();
        boolean windowMetrics = Build.VERSION.SDK_INT >= 30;
        Display display = windowMetrics ? activity.getDisplay() : windowManager.getDefaultDisplay();
        if (display == null || !display.isValid()) {
            return null;
        }
        int rotation = display.getRotation();
        int width;
        int height;
        WindowInsets insets;
        int statusTop;
        Insets systemInsets = Insets.NONE;
        boolean fullscreen;
        if (windowMetrics) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            width = bounds.width();
            height = bounds.height();
            insets = metrics.getWindowInsets();
            systemInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
            statusTop = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
            // The display cutout is used only when the window covers the whole default display
            // from its origin and is not in multi-window mode.
            fullscreen = display.getDisplayId() == Display.DEFAULT_DISPLAY
                    && !activity.isInMultiWindowMode()
                    && bounds.left == 0
                    && bounds.top == 0
                    && bounds.equals(windowManager.getMaximumWindowMetrics().getBounds());
        } else {
            View decor = activity.getWindow().peekDecorView();
            if (decor == null) return null;
            width = decor.getWidth();
            height = decor.getHeight();
            insets = decor.getRootWindowInsets();
            // The pre-30 path reads no status bar inset and never uses the display cutout.
            statusTop = 0;
            fullscreen = false;
        }
        if (width <= 0 || height <= 0 || insets == null) return null;
        DisplayCutout systemCutout = insets.getDisplayCutout();
        DisplayCutout applicationCutout = fullscreen ? display.getCutout() : null;
        systemInsets = Insets.max(systemInsets,
                Insets.max(getSafeInsets(systemCutout), getSafeInsets(applicationCutout)));
        // Rotation is read a second time, so a rotation during the reading yields null rather than
        // a size and insets from mixed orientations.
        if (rotation != display.getRotation()) return null;
        return new int[] {rotation, width, height,
                systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom, statusTop};
    }

}
