/*
 * Declares the pluggable subject-detection step and a hook for sampling listeners.
 */
package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;

public interface IBiometricSubjectDetectorTemplateMethod<SampleInputType, SubjectType> {

    /**
     * ModularBiometricProcessor treats a null return as no subject and stops its still-time
     * chronometer.
     */
    public SubjectType detectSubjectTemplateMethod(SampleInputType sampleData) throws BiometricsException;

    public void addSampleListener(ISamplingMessageListener samplerListener);
}
