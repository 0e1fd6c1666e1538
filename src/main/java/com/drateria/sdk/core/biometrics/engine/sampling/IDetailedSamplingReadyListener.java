/*
 * Callback that receives a detailed-sample request handle once detailed sampling is ready.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface IDetailedSamplingReadyListener<InputType, SubjectType> {

    void onSamplingReady(IDetailedSampleRequest<InputType, SubjectType> detailedSampleRequest);

}
