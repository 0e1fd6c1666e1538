package com.drateria.sdk.fourf;

import android.content.Context;
import android.os.Build;

import com.drateria.sdk.fourf.camera.FourFCamera1;
import com.drateria.sdk.fourf.camera.FourFCamera2;
import com.drateria.sdk.fourf.camera.FourFCameraException;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.model.help.Devices;

/**
 * This file maintains details about specific handset quirks and capabilities
 * to aid correct app functionality despite limitations and errors in particular android implementations.
 * Cameras that do not allow manual focus on the camera2 API fall back to the camera1 API,
 * and camera1 is forced for specific devices.
 */
public class SupportDefinition {

    /**
     * Camera1 is used below API 24 (N) or for a listed device. Otherwise camera2 is kept only if
     * it reports manual focus, and the FourFCamera2 built for that check is dropped on fallback.
     */
    public static IFourFCamera selectCamera(Context context) throws FourFCameraException {

        // conditional forcing of camera1 should be done only for specific handsets
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || forceCamera1()) {
            return new FourFCamera1(context);
        } else {
            // camera2 available, if it provides manual focus then we use it:
            IFourFCamera camera2 = new FourFCamera2(context);
            if (camera2.getManualFocusCapable()) {
                return camera2;
                // else go for camera1:
            } else {
                return new FourFCamera1(context);
            }

        }

    }


    /**
     * Entries are matched as substrings of Devices.getDeviceName(), so "LG-H930" also matches a
     * name such as "LG LG-H930".
     */
    private static String[] cam1_list = {
            "test-device-cam1",
            "VS996",
            "LG-H930",
            "LG-H931",
            "LG-H932",
            "LG-H933",
            "LG-US998",
            "LG-LS998U",
            "SM-J530F",
            "HUAWEI WAS-LX1A"
    };

    private static String[] custom_cam1_list = {
            "test-device-custom_cam1"
    };


    /**
     * Set a list of device names to be redirected to use camera1 API.
     */
    public static void setCustomCamera1List(String[] list) {
        // This replaces the whole custom list rather than appending to it. It must not be null,
        // because forceCamera1 iterates it without a check.
        custom_cam1_list = list;
    }


    //Devices.getDeviceName() e.g LG H932
    private static boolean forceCamera1() {
        // Any substring hit in either list forces camera1. The built-in list is checked first, but
        // the order does not change the result.
        String dname = Devices.getDeviceName();
        // built in list:
        for (String d : cam1_list) {
            if (dname.contains(d)) {
                return true;
            }
        }
        // custom list:
        for (String d : custom_cam1_list) {
            if (dname.contains(d)) {
                return true;
            }
        }
        return false;
    }


    private static String[] manual_focus_list = {
            "test-device-cam1",
    };

    private static String[] custom_manual_focus_list = {
            "test-device-custom_manual_focus"
    };

    /**
     * Manually add a list of device names to be assumed have manual focus even if they boast otherwise on camera 2 api.
     * Only use this if you have verified that manual focus really works reliably on a device.
     *
     */
    public static void setCustomManualFocusList(String[] list) {
        // This replaces the previous custom list and must not be null, because forceManualFocus
        // iterates it directly.
        custom_manual_focus_list = list;
    }


    /**
     * Override the reports of a camera and assume it supports manual focus regardless
     */
    public static boolean forceManualFocus() {
        // This uses the same substring matching as forceCamera1. A match overrides whatever the
        // camera reports about manual focus.
        String dname = Devices.getDeviceName();
        // built in list:
        for (String d : manual_focus_list) {
            if (dname.contains(d)) {
                return true;
            }
        }
        // custom list:
        for (String d : custom_manual_focus_list) {
            if (dname.contains(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sometimes reported focus distance of calibrated manual focus is not reliable.
     */
    public static boolean unreliableFocusDistanceCapable() {
        String dname = Devices.getDeviceName();

        // Build.MANUFACTURER is compared case-sensitively against lower-case "samsung". Inside
        // that branch the model is matched by prefix, so any SM-T390x variant counts.
        if (android.os.Build.MANUFACTURER.equals("samsung")) {
            if (dname.startsWith("SM-T390") ||
                    dname.startsWith("SM-T395") ||
                    dname.startsWith("SM-T397")) {
                return true;
            }
        }

        if (dname.contains("HUAWEI YAL-L21")) {
            return true;
        }


        return false;
    }

    /**
     * Some handsets cannot currently handle dynamic zoom preview capture.
     */
    public static boolean canPreviewZoom() {
        // API 22 and below never get preview zoom, whatever the device name.
        if (android.os.Build.VERSION.SDK_INT <= 22) {
            return false;
        }

        String dname = Devices.getDeviceName();
        if (dname.contains("SM-N920") || dname.contains("Samsung SM-N920")) {
            return false;
        }

        return true;
    }


    /**
     * Some cameras lie about minimum focus distance (e.g. report 0, but actually just focus at infinity)
     */
    public static boolean override_min_focus_distance() {

        String dname = Devices.getDeviceName();
        if (dname.contains("HUAWEI YAL-L21")) {
            return true;
        }
        return false;
    }


    /**
     * Some handsets cannot currently handle high res image capture unless the camera is restarted first
     */
    public static boolean requires_capture_abort() {

        String dname = Devices.getDeviceName();
        if (dname.contains("SM-A217")) {
            return true;
        }
        return false;
    }

    /**
     * Some handsets will report frequent field of view changes,
     * this can result in inaccurate face capture (face in or out of shot).
     * For those devices we can enable regularisation of the field of view (set it to an estimated approximation)
     */
    public static boolean use_approximate_fov_only() {
        String dname = Devices.getDeviceName();
        if (dname.contains("Xiaomi M2103K19PG") || 
            dname.contains("Xiaomi M2103K19PI") || 
            dname.contains("Xiaomi 21061110AG")) {
            return true;
        }
        return false;
    }


    ///////// Compatibility checks

    private static String[] allow_list = {
            "test-device-allow"
    };

    /**
     * The block lists only take effect for names that no allow list matched first.
     */
    private static String[] block_list = {
            "test-device-block"
    };

    private static String[] custom_allow_list = {
            "test-device-custom-allow"
    };


    private static String[] custom_block_list = {
            "test-device-custom-block"
    };


    /**
     * Allow a list of devices to be tested and compatibility confirmed.
     * It is recommended to use full device names e.g. "Samsung SM-G955F".
     */
    public static void setCustomAllowList(String[] list) {
        // This replaces the custom allow list. Because matching is by prefix, a full name is
        // needed to avoid allowing unrelated models that share a shorter stem.
        custom_allow_list = list;
    }

    /**
     * Block a list of devices via custom list
     */
    public static void setCustomBlockList(String[] list) {
        custom_block_list = list;
    }

    /**
     * Check if device is supported based on its device name on both custom and default set lists
     */
    public static boolean queryDeviceSupported() {
        // Matching here uses startsWith, unlike the contains used for the camera lists. Both allow
        // lists are checked before any block list, so a device on an allow list and a block list
        // is supported.
        String dname = Devices.getDeviceName();

        // a device specifically added to opt in (override defaults)
        for (String d : allow_list) {
            if (dname.startsWith(d)) {
                return true;
            }
        }
        // custom allowed:

        for (String d : custom_allow_list) {
            if (dname.startsWith(d)) {
                return true;
            }
        }


        // a device specifically blocked:
        for (String d : block_list) {
            if (dname.startsWith(d)) {
                return false;
            }
        }

        // custom block:
        for (String d : custom_block_list) {
            if (dname.startsWith(d)) {
                return false;
            }
        }

        // A name that matches no list is treated as supported.
        return true; // unless specifically added to a block list the device is assumed supported.
    }


}
