/*
 * Checks that a result's digested outputs agree pairwise in order: each output becomes the only
 * template of the shared matcher and the next sample is matched against it, stopping at the first
 * mismatch.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.processing.matching.LocalBiometricMatcher;
import com.drateria.sdk.model.biometrics.persistence.impl.PredefinedTemplateProvider;
import com.drateria.sdk.model.domain.BiometricsResult;

public class LocalCrossResultsMatchingHandler<InputType> implements IBiometricResultHandler<InputType> {

    private final LocalBiometricMatcher matcher;

    public LocalCrossResultsMatchingHandler(LocalBiometricMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {

        BiometricsResult<InputType> nextTemplate;

        final int count = biometricDigestResult.count();
        String uid = biometricDigestResult.getUID();
        // With zero or one output nothing is compared and success is returned.
        if (count > 1) {
            final byte[][] outputs = biometricDigestResult.getOutputs();
            final InputType[] inputs = (InputType[]) biometricDigestResult.getInputs();

            byte[][] previous;
            // match each result against the one before it
            for (int i = 0; i < outputs.length - 1; i++) {
                // For three outputs the loop runs twice, matching output 1 against output 0, then
                // output 2 against output 1.
                previous = new byte[][]{outputs[i]};
                // The matcher keeps this provider after the method returns, and it is replaced on
                // each pass.
                matcher.setTemplatedProvider(new PredefinedTemplateProvider(previous));
                // A one-entry result holds the candidate so the matcher compares just that sample.
                nextTemplate = new BiometricsResult<InputType>(uid);
                nextTemplate.addResult(inputs[i + 1], outputs[i + 1]);
                if (!matcher.matchBiometrics(nextTemplate)) {
                    return new BiometricOutcome(false, BiometricOutcome.FAIL_MATCH, "Face match failure");
                }
            }
        }
        return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "");
    }


}
