package com.drateria.sdk.model.biometrics.engine.processing.matching;

import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * True means the captured biometrics match.
 */
public interface IBiometricMatcher {

    boolean matchBiometrics(BiometricsResult<?> capturedBiometrics);
}
