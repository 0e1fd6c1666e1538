/*
 * Callback that receives one requested detailed sample when it becomes available.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface IDetailedSampleAvailableListener<SampleType> {

    void onSampleAvailable(SampleType sample);

}
