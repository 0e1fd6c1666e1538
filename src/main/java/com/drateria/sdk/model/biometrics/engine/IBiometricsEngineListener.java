/*
 * Callbacks an engine reports to: results keyed by string on completion, a readiness signal
 * carrying a callback, and separate paths for failure, timeout, cancellation and error.
 */
package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Map;

public interface IBiometricsEngineListener<InputType> {
    void onComplete(Map<String, BiometricsResult<InputType>> results);
    void onSamplingReady(ICallback callback);
    /**
     * Carries a type and message, whereas onError carries an error code and message.
     */
    void onFailure(int type, String message);
    void onTimeout();
    void onCancelled();
    void onError(int errorCode, String errorMessage);
}
