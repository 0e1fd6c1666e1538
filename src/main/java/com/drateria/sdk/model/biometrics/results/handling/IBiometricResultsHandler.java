/*
 * Callback contract that receives one outcome per posted result: success with a keyed map of byte
 * arrays, failure, cancellation, or an error text.
 */
package com.drateria.sdk.model.biometrics.results.handling;

import java.util.Map;

public interface IBiometricResultsHandler {
    void handleSuccess(Map<String, byte[][]> results);
    void handleFailure();
    void handleCancellation();
    void handleError(String errorDescription);
}
