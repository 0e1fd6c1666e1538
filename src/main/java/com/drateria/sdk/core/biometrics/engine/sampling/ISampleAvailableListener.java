/*
 * Callback that receives one requested basic sample when it becomes available.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface ISampleAvailableListener<SampleType> {

    void onSampleAvailable(SampleType sample);

}
