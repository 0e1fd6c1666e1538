/*
 * Reports FourF biometrics as always available and enrollment as always supported, with no runtime
 * check.
 */
package com.drateria.sdk.fourf;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;

public class FourFValidator implements IBiometricsValidator {

    private String failReason = "";

    @Override
    public boolean isAvailable() {
        return true;
    }


    @Override
    public boolean isEnrollmentSupported() {
        return true;
    }
}
