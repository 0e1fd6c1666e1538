package com.drateria.sdk;

/**
 * Exception that can be thrown if the SDK cannot be initialized
 */
@SuppressWarnings("serial")
public class SDKInitializationException extends Exception {

	/**
	 * Instantiates a new SDK initialization exception.
	 * 
	 * @param detailMessage
	 *            the detail message
	 */
	public SDKInitializationException(String detailMessage) {
		// Thrown by IVeridiumModuleInitializer.initializeModule when the SDK fails to start.
		super(detailMessage);
	}
}
