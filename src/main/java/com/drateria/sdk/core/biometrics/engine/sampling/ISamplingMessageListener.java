package com.drateria.sdk.core.biometrics.engine.sampling;

public interface ISamplingMessageListener {

    /**
     * ModularBiometricProcessor discards listeners, so it never calls this.
     */
    void sampleDim();

    /**
     * Tells the sampler which hand is being captured.
     */
    void setIsRightHand(boolean isRightHand);
}
