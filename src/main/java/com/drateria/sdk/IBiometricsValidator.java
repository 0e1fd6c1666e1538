package com.drateria.sdk;

import android.content.Context;

/**
 * Defines a Validation operation
 */
public interface IBiometricsValidator {

	/**
	 * Run any validation in the given context.
	 * 
	 * @param context
	 * @return Whether the validation was successful or not
	 */
	public boolean validate(Context context);

}
