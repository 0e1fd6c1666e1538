/*
 * Declares one pluggable strategy that turns an input sample into a digest.
 */
package com.drateria.sdk.core.biometrics.engine.processing;

import com.drateria.sdk.core.biometrics.exception.BiometricsException;

public interface IBiometricDigestTemplateMethod<SampleInputType> {

    byte[] digestTemplateMethod(SampleInputType inputData) throws BiometricsException;

}
