/*
 * Checks whether the device camera can serve touchless capture. The checks need a back-facing
 * camera, camera id 0 must open, a supported picture width must exceed 2500, and both torch and
 * flash-on modes must be supported. Each failing check writes its own message to failReason, which
 * getValidationFailReason returns. The width check runs before the flash check, so when both fail
 * the flash message is the one left.
 */
package com.drateria.sdk.fourf;

import android.content.Context;
import android.hardware.Camera;

import com.drateria.sdk.IBiometricsValidator;

import java.util.List;

public class FourFValidator implements IBiometricsValidator {

    private final int MINIMUM_WIDTH = 2500;
    /**
     * It is written only on failure and never reset, so it keeps the message of the latest failing
     * check, even after a later validate passes.
     */
    private String failReason = "";

    @Override
    public boolean validate(Context context) {
        return isCamera4FSuitable();
    }

    @Override
    public String getValidationFailReason() {
        return failReason;
    }

    private boolean isCamera4FSuitable(){
        boolean result = false;

        if(isBackCameraAvailable()) {
            Camera camera;

            try {
                // Any exception from open is turned into a false result with a reason, so validate
                // does not throw for a camera that is busy or missing.
                camera = Camera.open(0);
            } catch (Exception e) {
                failReason = "Could not open the device camera for TouchlessID";
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            // check picture resolution
            boolean largeEnoughPictureWidth = isLargeEnoughPictureWidth(parameters);
            // check torch and flash modes are supported
            boolean correctFlashModesContained = isCorrectFlashModesContained(parameters);

            result = largeEnoughPictureWidth && correctFlashModesContained;

            // Releasing the camera frees it, so later Camera.open calls on it can succeed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        return result;
    }

    private boolean isBackCameraAvailable(){
        boolean retval = false;

        int cameraCount = Camera.getNumberOfCameras();
        // The loop stops at the first back-facing camera. A device with zero cameras leaves retval
        // false.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                retval = true;
                break;
            }
        }

        if(!retval){
            failReason = "The device has no back Camera which is required for TouchlessID";
        }

        return retval;
    }

    private boolean isCorrectFlashModesContained(Camera.Parameters parameters){
        // null when the camera has no flash
        List<String> flashModes = parameters.getSupportedFlashModes();
        boolean torchModeSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        boolean flashModeSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);

        boolean retVal = torchModeSupported && flashModeSupported;

        if(!retVal){
            failReason = "The device's camera does not support torch mode and/or flash mode which is required for TouchlessID";
        }

        return retVal;
    }

    /**
     * Only width is checked; height is ignored.
     */
    private boolean isLargeEnoughPictureWidth(Camera.Parameters parameters){
        boolean retval = false;

        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size currentSize = sizes.get(i);

            // The comparison is strict, so a width of exactly 2500 fails and 2501 passes. The loop
            // does not break, but any one match is enough to make the result true.
            if(currentSize.width>MINIMUM_WIDTH){
                retval = true;
            }
        }

        if(!retval){
            failReason = "The device's camera resolution is not large enough for TouchlessID";
        }

        return retval;
    }
}
