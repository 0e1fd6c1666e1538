/*
 * Decides authentication by passing the whole result to the matcher given at construction and
 * returning its verdict unchanged, so a failed match stops the handlers after it.
 */
package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.matching.IBiometricMatcher;

public class AuthenticationHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private final IBiometricMatcher delegate;

	public AuthenticationHandler(IBiometricMatcher delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		return delegate.matchBiometrics(biometricDigestResult);
	}

}
