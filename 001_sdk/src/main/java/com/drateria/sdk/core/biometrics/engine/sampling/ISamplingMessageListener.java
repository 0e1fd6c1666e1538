package com.drateria.sdk.core.biometrics.engine.sampling;

public interface ISamplingMessageListener {

    /**
     * ModularBiometricProcessor discards listeners, so it never calls this.
     */
    void sampleDim();
}
