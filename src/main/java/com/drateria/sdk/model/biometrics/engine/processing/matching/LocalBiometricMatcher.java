package com.drateria.sdk.model.biometrics.engine.processing.matching;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

/**
 * Matcher that can compare current biometrics against stored biometrics
 */
public abstract class LocalBiometricMatcher implements IBiometricMatcher, ITemplatesProvider {

    /**
     * Stays null when the no-argument constructor is used, until setTemplatedProvider is called.
     */
    private ITemplatesProvider mTemplatesProvider = null;

    public LocalBiometricMatcher() {

    }

    /**
     *
     * @param provider ITemplate provider used by {#IBiometricMatcher} in
     *                 {#matchBiometrics(BiometricsResult<?> againstWhat)} method.
     */
    public LocalBiometricMatcher(ITemplatesProvider provider) {
        this.mTemplatesProvider = provider;
    }

    /**
     *
     * @param provider ITemplate provider used by {#IBiometricMatcher} in
     *                 {#matchBiometrics(BiometricsResult<?> againstWhat)} method.
     */
    public void setTemplatedProvider(ITemplatesProvider provider) {

        // Replaces the provider used by every later matchBiometrics(BiometricsResult) call.
        this.mTemplatesProvider = provider;

    }

    /**
     * Matches fp against already enrolled fp('s);
     * returns false if the templates could not be read.
     */
    @Override
    public boolean matchBiometrics(BiometricsResult<?> againstWhat) {
        // A template read failure returns false, so callers cannot tell it apart from a failed
        // match.
        try {
            // When no provider is set, provideTemplates returns null and the abstract overload
            // receives null templates.
            return this.matchBiometrics(this.provideTemplates(), againstWhat);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Match the given stored biometrics (templates) against the given result
     *
     * @return true if matched
     */
    public abstract boolean matchBiometrics(byte[][] enrolledTemplates, BiometricsResult<?> againstWhat);

    /**
     * Returns null, not an empty array, when no provider is set.
     */
    @Override
    public byte[][] provideTemplates() throws IOException {

        return mTemplatesProvider != null ? mTemplatesProvider.provideTemplates() : null;

    }
}
