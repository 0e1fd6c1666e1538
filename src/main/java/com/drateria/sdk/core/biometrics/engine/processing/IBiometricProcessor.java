package com.drateria.sdk.core.biometrics.engine.processing;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;

/**
 * Defines an execution context for computing
 * digests ({@code byte[]}) from input samples, bounded by a timeout.
 */
public interface IBiometricProcessor<SampleInputType, SubjectType> {

    void init() throws BiometricsException;

    void uninit();

    /**
     * Timeout in milliseconds for the whole acquisition and processing of this processor.
     */
    long getTimeout();

    SubjectType detectSubject(SampleInputType inputData) throws BiometricsException;

    /**
     * Returns true once enough samples are digested; false asks the caller for more input.
     */
    boolean processSample(SampleInputType inputData) throws BiometricsException;

    BiometricsResult<SampleInputType> getResults();

    String getUID();
}
