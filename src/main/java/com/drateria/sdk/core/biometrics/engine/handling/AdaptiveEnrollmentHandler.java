/*
 * Appends the newest template from a result to the templates the provider returns. It writes the
 * merged array to storage only while its length stays within cap. It returns false when reading or
 * storing throws IOException, and true otherwise, including when the cap is exceeded and nothing
 * is written.
 */
package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class AdaptiveEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType>
{
	private static final String LOG_TAG = AdaptiveEnrollmentHandler.class.getName();
	private final ITemplatesProvider provider;
	private final ITemplatesStorage storage;
	/**
	 * Maximum number of templates the merged array may hold; e.g. with cap 3 and 3 stored
	 * templates, the merged length 4 is over it, so the store is skipped.
	 */
	private final int cap;

		
	public AdaptiveEnrollmentHandler(ITemplatesProvider enrollmentDataProvider, final ITemplatesStorage storage, int cap)
	{
		this.provider = enrollmentDataProvider;
		this.storage = storage;
		this.cap = cap;
	}


	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		boolean handledSuccessfully = true;

		byte[][] templatesStorage = null;
		try
		{
			templatesStorage = this.provider.provideTemplates();
		}
		catch (IOException e)
		{
			// A failed read stores nothing, so the templates already enrolled are kept.
			e.printStackTrace();
			return false;
		}

		// append the new template to the existing ones
		byte[] digestTemplate = biometricDigestResult.getOutput(-1);
		byte[][] digestTemplateBytes = new byte[1][];
		digestTemplateBytes[0] = digestTemplate;

		byte[][] mergedTemplatesStorage = null;
		if ( templatesStorage == null) //simply append
		{
			mergedTemplatesStorage = digestTemplateBytes;
		}
		else
		{
			// The new array is one longer, so the existing templates keep their order at indices 0
			// to length-1 and the new template lands in the last slot.
			mergedTemplatesStorage = new byte[templatesStorage.length+1][];
			System.arraycopy(templatesStorage, 0, mergedTemplatesStorage, 0, templatesStorage.length);
			System.arraycopy(digestTemplateBytes, 0, mergedTemplatesStorage, templatesStorage.length, 1);
		}

		// only store when the merged templates stay within the cap
		if (mergedTemplatesStorage.length <= this.cap)
		{
			//attempt storing new templates
			try
			{
				storage.store(mergedTemplatesStorage);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				handledSuccessfully = false;
			}
		}

		return handledSuccessfully;
	}

}
