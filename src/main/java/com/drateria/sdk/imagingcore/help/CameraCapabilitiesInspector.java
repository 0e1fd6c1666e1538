package com.drateria.sdk.imagingcore.help;

import android.content.Context;
import android.os.Build;

public class CameraCapabilitiesInspector {

    /**
     * Returns information on the public camera API capabilities
     *
     * @return string with information on API camera capabilities
     */
    public static String getDeviceCapabilities(Context context) {
        // The SDK check runs first, so Camera2Helper is only queried on API 22+; otherwise the
        // legacy helper reports.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1 && Camera2Helper.isCamera2Compatible(context)) {
            return Camera2Helper.getDeviceCapabilities(context);
        } else {
            return CameraHelper.getDeviceCapabilities(context);
        }
    }

}
