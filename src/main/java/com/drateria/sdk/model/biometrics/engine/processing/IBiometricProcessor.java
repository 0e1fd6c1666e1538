/*
 * Declares a biometric processor's calls: init before use, uninit after, detectSubject to screen
 * an input, processSample to digest it, getResults to read the collected outputs.
 */
package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;

public interface IBiometricProcessor<SampleInputType, SubjectType> {

    public String getUID();

    public void init() throws BiometricsException;

    public void uninit();

    public long getTimeout();

    public void pause();

    public void resume() throws BiometricsException;

    public SubjectType detectSubject(SampleInputType data) throws BiometricsException;

    /**
     * ModularBiometricProcessor returns true once enough samples are digested.
     */
    public boolean processSample(SampleInputType inputSample) throws BiometricsException;

    public BiometricsResult<SampleInputType> getResults();

}
