package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

public class CaptureHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private final ITemplatesStorage storage;

	public CaptureHandler(ITemplatesStorage storage)
	{
		this.storage = storage;
	}


	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		// Get template from result
		byte[][] templates = biometricDigestResult.getOutputs();
		// Only the last output is inspected. An empty outputs array throws
		// ArrayIndexOutOfBoundsException here.
		byte[] data = templates[templates.length-1];
		// Sanity check: is it a valid template or only image data
		if (data.length > 1)
		{
			// Outputs of 0 or 1 byte stop the chain.
			return true;
		}

		return false;
	}

}
