package com.drateria.sdk.model.biometrics.engine.sampling;

import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;

/**
 * A Sampler controls the sensors from which capture occurs. It should always provide a way
 * to break away from a capture session, blocking or not. This implies proper use of thread sync
 * primitives.
 */
public interface IBiometricSampler<SampleType, SubjectType> {

    /**
     * These codes are separate from the BiometricsException codes, which use 0 to 9, 100, -1 and
     * -10000.
     */
    int ERROR_INTERRUPTED = 1009;
    int ERROR_UNKNOWN = 1010;
    int ERROR_SENSOR_UNAVAILABLE = 1011;
    int ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE = 1012;
    int ERROR_SENSOR_MALFUNCTION = 1013;
    int ERROR_SENSOR_LOST = 1014;
    int ERROR_SENSOR_DIED = 1015;
    int ERROR_SENSOR_NOT_FOUND = 1016;

    /**
     * initializes the sampler
     */
    void init(ISamplerErrorListener errorListener);

    /**
     * Unblocks any ongoing capture blocks;
     */
    void uninit();

    /**
     * Plain sampling notifies the listener with samples only; startDetailedSampling also passes
     * the subject type.
     */
    void startSampling(ISamplingReadyListener<SampleType> listener);

    void startDetailedSampling(IDetailedSamplingReadyListener<SampleType, SubjectType> listener);
}
