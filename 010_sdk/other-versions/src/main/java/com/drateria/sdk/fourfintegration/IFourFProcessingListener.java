/*
 * Declares callbacks for processing milestones and failures. onProcessingStart is deprecated, and
 * onProcessingStartInternal is declared beside it.
 */
package com.drateria.sdk.fourfintegration;

public interface IFourFProcessingListener {
    void onDigestionComplete();
    @Deprecated
    void onProcessingStart();
    void onProcessingStartInternal();
    void onProcessingStop();
    void onStereo1Accepted();
    void onLivenessFail();
    void onAttemptError();
    void onRetryCapture();
    void onPassiveLivenessFail();
}
