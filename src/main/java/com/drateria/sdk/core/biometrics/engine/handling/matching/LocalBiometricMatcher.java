package com.drateria.sdk.core.biometrics.engine.handling.matching;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;

import java.io.IOException;

/**
 * Acts as its own template provider by delegating to whichever provider is currently set.
 */
public abstract class LocalBiometricMatcher implements IBiometricMatcher, ITemplatesProvider
{
	private ITemplatesProvider mTemplatesProvider;

	/**
	 * Template provider not set; it has to be set
	 * before matching against enrolled templates.
	 */
	public LocalBiometricMatcher()
	{
		this.mTemplatesProvider = null;
	}

	/**
	 * @param provider of ITemplatesProvider implementation
	 */
	public LocalBiometricMatcher(ITemplatesProvider provider)
	{
		// Keep the provider to get the templates to match against with
		this.mTemplatesProvider = provider;
	}

	/**
	 * LocalCrossResultsMatchingHandler swaps this before each pair, so the provider can change
	 * between matches.
	 */
	public void setTemplatedProvider(ITemplatesProvider provider){
		this.mTemplatesProvider = provider;
	}

	/**
	 * @param capturedBiometrics The result holding the biometric digest
	 * @return whether the captured biometrics match the provided templates
	 */
	@Override
	public boolean matchBiometrics(BiometricsResult<?> capturedBiometrics)
	{
		try
		{
			return matchBiometrics(provideTemplates(), capturedBiometrics);
		} catch (IOException e)
		{
			// A failed template read returns false, just like a non-match.
			return false;
		}
	}


	/**
	 *
	 * @param enrolledTemplatesStorage the templates to match against
	 * @param capturedBiometrics the captured result
	 * @return whether the captured biometrics match
	 */
	public abstract boolean matchBiometrics(byte[][] enrolledTemplatesStorage, BiometricsResult<?> capturedBiometrics);

	@Override
	public byte[][] provideTemplates() throws IOException
	{
		if (this.mTemplatesProvider != null)
		{
			return this.mTemplatesProvider.provideTemplates();
		}

		// Without a provider, subclasses receive null templates in matchBiometrics and must cope
		// with that.
		return null;
	}
	
	
}
