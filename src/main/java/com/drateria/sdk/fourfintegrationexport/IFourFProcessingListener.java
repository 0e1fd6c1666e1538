/*
 * Callbacks through which processing reports start, stop, digestion, stereo acceptance, liveness
 * failures, attempt errors and retry requests.
 */
package com.drateria.sdk.fourfintegrationexport;

public interface IFourFProcessingListener {

    @Deprecated
    void onProcessingStart();

    void onProcessingStartInternal();

    void onProcessingStop();

    void onDigestionComplete();

    void onStereo1Accepted();

    void onLivenessFail();

    void onAttemptError();

    void onRetryCapture();

    void onPassiveLivenessFail();

}
