/*
 * Outcome callbacks from an engine: sampling readiness with an ICallback, completed results under
 * String keys, and separate failure, liveness, timeout, cancel and coded-error signals.
 */
package com.drateria.sdk.core.biometrics.engine;

import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;

import java.util.Map;

public interface IBiometricsEngineListener<InputType> {
	public void onSamplingReady(ICallback callback);
	public void onComplete(Map<String, BiometricsResult<InputType>> results);
	public void onFailure();
	public void onLivenessFailure();
	public void onTimeout();
	public void onCancelled();
	public void onError(int code, String message);
}
