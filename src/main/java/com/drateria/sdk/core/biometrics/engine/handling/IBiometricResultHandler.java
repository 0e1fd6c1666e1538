package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;

/**
 *
 * A handler in the results pipeline. Returning true lets the result continue down the chain,
 * returning false stops further handling.
 *
 */
public interface IBiometricResultHandler<InputType>
{
	/**
	 * ChainedHandler passes the same result instance to each handler in turn.
	 */
	boolean handleResult(BiometricsResult<InputType> biometricDigestResult);
}
