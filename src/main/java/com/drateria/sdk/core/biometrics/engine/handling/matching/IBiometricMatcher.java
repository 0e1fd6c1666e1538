/*
 * Contract for deciding whether a captured result matches, returning true on a match.
 */
package com.drateria.sdk.core.biometrics.engine.handling.matching;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;

public interface IBiometricMatcher
{
	boolean matchBiometrics(BiometricsResult<?> capturedBiometrics);
}
