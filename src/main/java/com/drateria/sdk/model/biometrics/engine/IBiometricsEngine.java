/*
 * Contract for a biometric engine over input and subject types: processors are registered, start
 * runs with a sampler factory and reports to a listener, and the engine exposes its state, timeout
 * and last error code and message.
 */
package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;

public interface IBiometricsEngine<InputType, SubjectType> {

    /**
     * Returns the engine itself, so registration can be chained before start.
     */
    IBiometricsEngine<InputType, SubjectType> addProcessors(ModularBiometricProcessor<InputType, SubjectType>... processors);

    /**
     * start, stop and resume declare BiometricsException; pause does not.
     */
    void start(IBiometricSamplerFactory<InputType, SubjectType> factory, IBiometricsEngineListener<InputType> engineListener) throws BiometricsException;

    void stop() throws BiometricsException;

    void resume() throws BiometricsException;

    void pause();

    long getTimeout();

    BiometricsEngineState getState();

    boolean isInState(BiometricsEngineState... states);

    int getErrorCode();

    String getErrorMessage();

    void setEngineListener(IBiometricsEngineListener<InputType> engineListener);
}
