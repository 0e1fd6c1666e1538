package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.matching.LocalBiometricMatcher;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.core.biometrics.persistence.impl.PredefinedTemplateProvider;

/**
 * Checks that consecutive captures within one result match each other.
 */
public class LocalCrossResultsMatchingHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private final LocalBiometricMatcher matcher;

	public LocalCrossResultsMatchingHandler(LocalBiometricMatcher matcher)
	{
		this.matcher = matcher;
	}

	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{

		int count = biometricDigestResult.count();
		String uid = biometricDigestResult.getUID();
		
		/* if not only one result, 
		 * 		for each of the consecutive results pairs
		 * 			pick the first result as reference 
		 * 			use it as an enrollment template provider
		 * 			pick the second result as the candidate
		 * 			try matching the templates, return if not matched
		 * */
		
		if ( count > 1 )
		{
			byte[][] outputs = biometricDigestResult.getOutputs();
			// inputs must hold at least as many entries as outputs, because inputs[i+1] is read
			// for every pair.
			Object[] inputs = biometricDigestResult.getInputs();
			
			// With 3 outputs this matches 1 against 0, then 2 against 1.
			for (int i=0; i< (outputs.length-1); i++ )
			{
				byte[][] templates = new byte[][]{outputs[i]};
				ITemplatesProvider provider = new PredefinedTemplateProvider( templates );
				// Replaces the shared matcher's provider, so afterwards it still points at the
				// last reference template.
				this.matcher.setTemplatedProvider(provider);
				BiometricsResult resultPair = new BiometricsResult<>(uid);
				resultPair.addResult(inputs[i+1],outputs[i+1]);
				
				// do the cross-check against the just collected template
				if ( !(this.matcher.matchBiometrics(resultPair)) )
				{
					return false;
				}
			}

		}
		return true;
	}

}
