/*
 * Reports the capture module as available when CameraHelper judges the back camera valid, and
 * never as supporting enrollment.
 */
package com.drateria.sdk.fourfexport;

import com.drateria.sdk.imagingcore.help.CameraHelper;
import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;

public class FourFExportValidator implements IBiometricsValidator {

    @Override
    public boolean isAvailable() {
        return CameraHelper.isBackCameraValid();
    }

    @Override
    public boolean isEnrollmentSupported() {
        return false;
    }
}
