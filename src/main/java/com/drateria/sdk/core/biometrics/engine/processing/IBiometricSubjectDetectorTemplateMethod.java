/*
 * Declares a pluggable strategy that finds a subject in an input sample and accepts
 * sampling-message listeners.
 */
package com.drateria.sdk.core.biometrics.engine.processing;

import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;

public interface IBiometricSubjectDetectorTemplateMethod<SampleInputType, SubjectType> {

    SubjectType detectSubjectTemplateMethod(SampleInputType inputData) throws BiometricsException;

    void addSampleListener(ISamplingMessageListener handler);

}
