package com.drateria.sdk.model.biometrics.validation;

/**
 * Tells whether a biometric component can run on this device.
 */
public interface IBiometricsValidator {

    boolean isAvailable();

    boolean isEnrollmentSupported();
}
