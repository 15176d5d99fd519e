package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Reads the display cutout (API 28+) from the window's insets.
 */
public class NotchScreenAdjustHelper {

    public static boolean hasNotchScreen(Activity activity) {
        return getNotchSize(activity) > 0;
    }

    /**
     * The cutout's depth in pixels: the largest safe inset it imposes, 0 without a cutout.
     */
    public static int getNotchSize(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return 0;
        }
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }
}
