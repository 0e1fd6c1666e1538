/*
 * Declares a one-method contract, generic in the sample type, whose result is the template's
 * bytes.
 */
package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;

/**
 * Turns one sample into a template.
 */
public interface IBiometricDigestTemplateMethod<SampleInputType> {

    /**
     * The checked BiometricsException makes every caller handle or rethrow a failed digest.
     */
    byte[] digestTemplateMethod(SampleInputType inputData) throws BiometricsException;
}
