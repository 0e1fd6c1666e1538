package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * AuthenticationHandler is a simple handler implementation which is delegating biometric results
 * authentication functionality to the provided matcher
 * For sequential handling of results after calling set the {@link ChainedHandler}
 *
 * @see ChainedHandler#addSuccessor(IBiometricResultHandler)
 */
public class AuthenticationHandler<InputType> implements IBiometricResultHandler<InputType> {

    private static final String LOG_TAG = AuthenticationHandler.class.getName();
    private final IBiometricMatcher delegate;

    public AuthenticationHandler(IBiometricMatcher delegate) {
        this.delegate = delegate;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        // Yields only SUCCESS or FAIL_MATCH. An exception from the matcher propagates to the
        // caller; through ModularBiometricProcessor.handleResult it becomes FATAL_ERROR.
        boolean match_result = delegate.matchBiometrics(biometricDigestResult);
        Log.d(LOG_TAG, biometricDigestResult.getUID() + " authenticated? " + match_result);
        if (match_result) {
            return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "Auth match success");
        } else {
            return new BiometricOutcome(false, BiometricOutcome.FAIL_MATCH, "Auth match failure");
        }
    }
}
