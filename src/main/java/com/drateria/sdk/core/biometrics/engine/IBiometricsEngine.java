/*
 * Generic biometric engine contract over input and subject types. Processors are added through a
 * method whose return type allows chaining, then start runs a sampler and reports to a listener;
 * both start and stop can throw.
 */
package com.drateria.sdk.core.biometrics.engine;

import com.drateria.sdk.core.biometrics.engine.processing.ModularBiometricProcessor;
import com.drateria.sdk.core.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;

public interface IBiometricsEngine<InputType, SubjectType> {
	public void start(IBiometricSampler<InputType, SubjectType> input, IBiometricsEngineListener<InputType> listener) throws BiometricsException;
	public IBiometricsEngine<InputType,SubjectType> addProcessor(ModularBiometricProcessor<InputType, SubjectType> biometricProcessor);
	public void stop() throws BiometricsException;
	public void pause();
	public void resume();
	public long getTimeout();
}
