package com.drateria.sdk.model.help;

import android.os.Build;

/**
 * Tells the device this runs on, from the Build fields.
 */
public class Devices {

    /**
     * The manufacturer and the model, e.g. "HUAWEI WAS-LX1A".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isSonyDevice() {
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Galaxy S5 models are named SM-G900 followed by a region letter, e.g. SM-G900F.
     */
    public static boolean isSamsungGalaxyS5Device() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("SM-G900");
    }
}
