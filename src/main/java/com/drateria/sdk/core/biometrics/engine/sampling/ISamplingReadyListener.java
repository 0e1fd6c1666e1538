/*
 * Callback that receives a basic-sample request handle once sampling is ready.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface ISamplingReadyListener<SampleType> {

    void onSamplingReady(ISampleRequest<SampleType> sampleRequest);

}
