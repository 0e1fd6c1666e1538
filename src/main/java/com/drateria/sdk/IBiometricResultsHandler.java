/*
 * Receives one operation outcome: template byte arrays on success, a message on error, or a bare
 * call otherwise.
 */
package com.drateria.sdk;

import java.util.List;

/**
 * Define required methods for handling Enrollment/Verification results
 */
public interface IBiometricResultsHandler {

	public void handleSuccess(List<byte[]> biometricTemplates);

	public void handleError(String errorMsg);

	public void handleCancellation();

	public void handleFailure();

	public void handleLivenessFailure();
}
