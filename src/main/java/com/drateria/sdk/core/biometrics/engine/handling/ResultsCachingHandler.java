/*
 * Remembers the latest result passed to it, overwriting the previous one, and always lets handling
 * continue; getCachedResult returns that result, or null before any call.
 */
package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;

public class ResultsCachingHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private BiometricsResult<InputType> cachedResult;

	public ResultsCachingHandler()
	{

	}


	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		this.cachedResult = biometricDigestResult;
		return true;
	}



	public BiometricsResult<InputType> getCachedResult()
	{
		return this.cachedResult;
	}
}
