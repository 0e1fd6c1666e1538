/*
 * Requests one basic sample, which is delivered asynchronously through the given callback.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface ISampleRequest<SampleType> {

    void requestSample(ISampleAvailableListener<SampleType> sampleCallback);

}
