package com.drateria.sdk.imagingcore.help;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the android.hardware.camera2 API.
 */
public class Camera2Helper {
    private static final String LOG_TAG = Camera2Helper.class.getName();

    /**
     * True on API 22+ when a back camera reports the FULL (or LEVEL_3) hardware level, which
     * gives manual control of focus, exposure and flash; LIMITED and LEGACY cameras stay on
     * android.hardware.Camera.
     */
    public static boolean isCamera2Compatible(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        CameraCharacteristics characteristics = getBackCameraCharacteristics(context);
        if (characteristics == null) {
            return false;
        }
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
    }

    /**
     * Describes the back camera's capabilities as a JSON string, with the keys of
     * CameraHelper.getDeviceCapabilities. Only for a device where isCamera2Compatible is true.
     */
    public static String getDeviceCapabilities(Context context) {
        CameraCharacteristics characteristics = getBackCameraCharacteristics(context);
        Map<String, Object> capabilities = new HashMap<>();
        Integer calibration = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
        Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        capabilities.put("distance_from_focus", calibration != null && calibration != CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED);
        capabilities.put("led_illumination", flash != null && flash);
        // a minimum focus distance of 0 diopters is a fixed-focus lens
        capabilities.put("manual_focus", minimumFocusDistance != null && minimumFocusDistance > 0.0f);
        return IBiometricFormats.TemplateFormat.MaptoJsonString(capabilities);
    }

    private static CameraCharacteristics getBackCameraCharacteristics(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return characteristics;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "Could not read the camera2 characteristics", e);
        }
        return null;
    }
}
