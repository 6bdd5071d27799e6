/*
 * Checks the values FoldableWindowInsets hands the engine on a 360 by 640 dp xhdpi screen. read()
 * gives the rotation and pixel size, isFoldable() follows the hinge-angle sensor feature, and a
 * finishing activity reads as null.
 */
package com.selvevik.bubblepoporigin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FoldableWindowInsetsTest {
    @Test
    public void engineReadsTheSafeAreaAndFold() {
        Activity activity = Robolectric.buildActivity(GamepadActivity.class).setup().get();
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        int[] area = FoldableWindowInsets.read(activity);
        // At xhdpi each dp is 2 px, so 360 by 640 dp gives 720 by 1280. Only the first three
        // entries are checked.
        assertArrayEquals(new int[] { Surface.ROTATION_90, 720, 1280 }, new int[] { area[0], area[1], area[2] });

        assertFalse(FoldableWindowInsets.isFoldable(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true);
        assertTrue(FoldableWindowInsets.isFoldable(activity));
        // A null activity counts as not foldable rather than raising an error.
        assertFalse(FoldableWindowInsets.isFoldable(null));

        activity.finish();
        assertNull(FoldableWindowInsets.read(activity));
    }
}
