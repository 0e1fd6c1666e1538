package com.drateria.sdk.model.biometrics.engine.processing.handling;

import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * A handler in the results pipeline; its outcome says whether handling goes on.
 */
public interface IBiometricResultHandler<InputType> {

    BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult);
}
