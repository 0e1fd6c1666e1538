/*
 * Reads the default display through the window system service, looked up again on each call, to
 * give its metrics and rotation.
 */
package com.drateria.sdk.imagingcore.help;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Reads the default display.
 */
public class DisplayHelper {

    /**
     * Fills a new DisplayMetrics on each call, so every caller gets its own object.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * @return the display rotation, one of the Surface.ROTATION_* values
     */
    public static int getDisplayRotation(Context context) {
        // Rotation is measured from the display's natural orientation, so ROTATION_0 need not mean
        // portrait.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
