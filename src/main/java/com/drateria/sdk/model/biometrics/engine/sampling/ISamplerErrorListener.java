package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * Told by a sampler when it fails, with its error code.
 */
public interface ISamplerErrorListener {

    void onError(int errorCode);
}
