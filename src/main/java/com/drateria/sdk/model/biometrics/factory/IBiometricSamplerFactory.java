package com.drateria.sdk.model.biometrics.factory;

import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;

/**
 * Creates the sampler that an engine reads its samples from.
 */
public interface IBiometricSamplerFactory<InputType, SubjectType> {

    IBiometricSampler<InputType, SubjectType> createBiometricSampler();
}
