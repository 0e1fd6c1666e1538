package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * ResultsCaching handler is a silent handler implementation which simply remembers the currently supplied results
 * for purposes such as processing of large datasets in multiple steps.
 * The result info passed in is stored in memory and can be retrieved later on
 */
public class ResultsCachingHandler<InputType> implements IBiometricResultHandler<InputType> {

    private BiometricsResult<InputType> cache;

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        // Keeps the reference and overwrites it on each call. getCachedResult returns null before
        // the first call.
        this.cache = biometricDigestResult;
        return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "");
    }

    public BiometricsResult<InputType> getCachedResult() {
        return cache;
    }
}
