/*
 * Reports device-specific camera workarounds by matching Build.MODEL exactly and case-sensitively
 * against fixed model strings. Each method is an independent static check with no shared state, so
 * callers may query them in any order.
 */
package com.drateria.sdk.imaging.help;

import android.os.Build;

/**
 * Class that is used to put values for rough corners
 */

public class CompatibilityModes {

    /**
     * Returns true on every device, with no model check.
     */
    public static boolean shouldForceCameraAPIOne(){ return true;}

    public static boolean shouldRestartTorchMode(){
        String model = Build.MODEL;
        return model.equals("XT1562");
    }

    public static boolean shouldForceFocusOnCentreOfScreen(){
        return false;
    }

    public static boolean shouldForceMacroFocusMode(){
        String model = Build.MODEL;
        return model.equals("E6653");
    }

    public static boolean shouldTrustCamera1FOVValue(){
        String model = Build.MODEL;
        return model.equals("E6653") || model.equals("SF-G920F") || model.equals("Moto G (4)") || model.equals("XT1562") || model.equals("SM-A300F") || model.equals("Nexus 6P") || model.equals("E2105");
    }

    public static boolean shouldForceTorchMode(){
        String model = Build.MODEL;
        return model.equals("Nexus 5X") || model.equals("E2105");
    }

    /**
     * Only model E6653 gets a custom value of 12.0f. All other models get -1.0f, a value kept
     * apart from any positive distance.
     */
    public static float customDesiredHandDistance(){
        String model = Build.MODEL;

        if (model.equals("E6653")) {
            return 12.0f;
        }

        return -1.0f;
    }

}
