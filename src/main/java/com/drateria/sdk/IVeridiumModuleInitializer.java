package com.drateria.sdk;

import android.content.Context;

/**
 * The Interface IVeridiumModuleInitializer.
 */
public interface IVeridiumModuleInitializer {

	/**
	 * Initialize any services needed by the SDK and dependent libraries
	 * 
	 * @param app
	 *            the context
	 * @throws SDKInitializationException
	 *             in case the SDK doesn't start successfully
	 */
	public void initializeModule(Context app) throws SDKInitializationException;
}
