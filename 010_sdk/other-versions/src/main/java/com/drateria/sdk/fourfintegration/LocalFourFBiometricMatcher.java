/*
 * Matches a biometric result against a stored enrollment through FourFIntegrationWrapper. The
 * enrollment templates are packed into one gallery, and the last output vector is matched against
 * it. Only an authorized value of 1 counts as a match.
 */
package com.drateria.sdk.fourfintegration;

import android.util.Log;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.matching.LocalBiometricMatcher;

public class LocalFourFBiometricMatcher extends LocalBiometricMatcher {

    private static final String LOG_TAG = LocalFourFBiometricMatcher.class.getName();

    private final int VALID_LIVENESS = 0;

    public LocalFourFBiometricMatcher() {
        super();
    }

    @Override
    public boolean matchBiometrics(byte[][] enrollment, BiometricsResult<?> biometricsResult) {

        BioMatchResult matchResult;
        // A null enrollment returns false before any native call is made.
        if (enrollment == null) return false;
        byte[][] outputs = biometricsResult.getOutputs();
        matchResult = new BioMatchResult();
        // Only the last element of the result outputs is matched. Earlier outputs are ignored.
        byte[] vectorToMatch = outputs[outputs.length - 1];
        byte[] enrollGallery = FourFIntegrationWrapper.Pack(enrollment);
        matchResult = FourFIntegrationWrapper.BioMatch(vectorToMatch, enrollGallery, matchResult, true);
        boolean match = (matchResult.getAuthorized() == 1);
        Log.d(LOG_TAG, "match result: "+matchResult+", bool: "+ match );
        return match;
    }
}
