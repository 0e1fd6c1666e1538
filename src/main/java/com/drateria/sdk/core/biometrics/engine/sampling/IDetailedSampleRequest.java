/*
 * Requests one detailed sample for a given subject, delivered through a callback.
 */
package com.drateria.sdk.core.biometrics.engine.sampling;

public interface IDetailedSampleRequest<InputType, SubjectType> {

    void requestSample(SubjectType subjectId, IDetailedSampleAvailableListener<InputType> sampleCallback);

}
