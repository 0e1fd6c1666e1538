package com.drateria.sdk.core.biometrics.engine.sampling;

import com.drateria.sdk.core.biometrics.exception.BiometricsException;

/**
 * @param <SampleType>  the sample type e.g. {@byte[]}, or {@Bitmap} or the raw image data
 * @param <SubjectType> the subject type - any type that can hold information about a subject
 */
public interface IBiometricSampler<SampleType, SubjectType> {

    void init() throws BiometricsException;

    /**
     * Readiness is reported to the callback, which receives the request object used to pull
     * samples.
     */
    void startSampling(ISamplingReadyListener<SampleType> samplerReadyCallback) throws BiometricsException;

    /**
     * Same as startSampling, but the callback receives a request that asks for samples per
     * subject.
     */
    void startDetailedSampling(IDetailedSamplingReadyListener<SampleType, SubjectType> detailedSamplerReadyCallback) throws BiometricsException;

    void unInit();

}
