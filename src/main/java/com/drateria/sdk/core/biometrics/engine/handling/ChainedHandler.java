package com.drateria.sdk.core.biometrics.engine.handling;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;

import java.util.ArrayList;
import java.util.List;

public class ChainedHandler<InputType, TemplateType> implements IBiometricResultHandler<InputType>
{
	private List<IBiometricResultHandler<InputType>> mHandlersList = new ArrayList<IBiometricResultHandler<InputType>>();
	
	public ChainedHandler()
	{
		
	}
	
	/**
	 * Handlers run in the order they were added. Returning this allows chained calls.
	 */
	public ChainedHandler<InputType, TemplateType> addSuccessor(IBiometricResultHandler<InputType> successorHandler)
	{
		mHandlersList.add(successorHandler);
		return this;
	}

	@Override
	public boolean handleResult(BiometricsResult<InputType> biometricDigestResult)
	{
		// for every handler, run their handling method and expect them to return true/false
		// that would make the handlers decide whether they should continue

		for (IBiometricResultHandler handler : mHandlersList)
		{
			if ( handler.handleResult(biometricDigestResult) ) {
				continue;
			}
			else
			{
				// The first false ends the run, so later handlers never see the result.
				return false;
			}
		}
		// An empty chain accepts every result.
		return true;
	}

}
