/*
 * Writes all output templates of a result to storage in one call and returns true only when that
 * call completes without an IOException.
 */
package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class PersistEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private final ITemplatesStorage storage;

	public PersistEnrollmentHandler(ITemplatesStorage storage)
	{
		this.storage = storage;
	}


	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		// Starts false, so a null storage yields false without any write being attempted.
		boolean storedSuccessfully = false;
		// attempt storing new templates; fails when there is no storage
		if (storage != null)
		{
			try
			{
				this.storage.store(biometricDigestResult.getOutputs());
				// Reached only if store did not throw, so an IOException leaves the flag false.
				storedSuccessfully = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				storedSuccessfully=false;
			}
		}

		return storedSuccessfully;
	}
}
