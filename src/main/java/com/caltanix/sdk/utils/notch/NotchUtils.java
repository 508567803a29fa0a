package com.caltanix.sdk.utils.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Reads the display cutout (notch) of an activity's window.
 */
public class NotchUtils {

    /**
     * Returns the safe insets of the display cutout in pixels, all zero when the screen has no
     * cutout. Returns null when it cannot be known: no activity, Android before 9 (P), or a window
     * not attached yet (no root insets).
     */
    public static DisplayMarginSize getDisplayMargin(Activity activity) {
        // DisplayCutout exists only from API 28 (P), so older devices get null before any cutout
        // call.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // This is null until the decor view is attached to a window.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        // A null cutout means the screen has none, so the result is zeros. Null insets, by
        // contrast, mean the answer is unknown.
        if (cutout == null) {
            return new DisplayMarginSize();
        }
        return new DisplayMarginSize(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }
}
