/*
 * Holds fixed integer resource identifiers, grouped by resource kind into nested classes that
 * cannot be instantiated.
 */
package com.selvevik.AlarmReceiverRes;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class drawable {
        public static int icon_noti = 2131231045;

        private drawable() {
        }
    }

    public static final class style {
        public static int PuzzleOneTheme = 2131951897;

        private style() {
        }
    }
}
