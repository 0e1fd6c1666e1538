package com.drateria.sdk.model.biometrics.results.handling;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache all biometric results w.r.t. biometric UID.
 */
public class CacheResultsHandler<InputType> implements IBiometricResultHandler<InputType> {

    // thread-safety ensured
    private Map<String, BiometricsResult<InputType>> biometricResults = Collections.synchronizedMap(new HashMap<String, BiometricsResult<InputType>>());

    /**
     * Null or empty results are rejected with outcome code 187. Non-empty ones are appended to the
     * entry for their UID, which is created on first use, so repeated calls accumulate in call
     * order.
     */
    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        if (biometricDigestResult != null && biometricDigestResult.count() > 0) {
            synchronized (biometricResults) {
                BiometricsResult<InputType> existingResults;
                if (biometricResults.containsKey(biometricDigestResult.getUID())) {
                    existingResults = biometricResults.get(biometricDigestResult.getUID());
                } else {
                    existingResults = new BiometricsResult<InputType>(biometricDigestResult.getUID());
                    biometricResults.put(biometricDigestResult.getUID(), existingResults);
                }
                existingResults.merge(biometricDigestResult);
            }
            return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "Cache success");
        }
        return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Cache failed due to empty biometric data");
    }


    /**
     * Exports assembled results until now for a specific "uid". It is safe and thread-safe to call
     * this function at any time. It is assured that that all results have been exported or NULL has been returned
     * (in case of no results).
     */
    public BiometricsResult<InputType> exportResults(String uid) {
        BiometricsResult<InputType> result = null;
        synchronized (biometricResults) {
            if (biometricResults.containsKey(uid)) {
                // Returns a new result whose lists are copies, so later merges into the cache do not
                // appear in it. The byte arrays and input objects themselves are still shared.
                result = new BiometricsResult<InputType>(uid).merge(biometricResults.get(uid));
            }
        }
        return result;
    }

    /**
     * Returns 0 for an unknown UID instead of failing.
     */
    public int countResults(String uid) {
        if (biometricResults.containsKey(uid)) {
            return biometricResults.get(uid).count();
        }
        return 0;
    }

    public void clear() {
        this.biometricResults.clear();
    }
}
