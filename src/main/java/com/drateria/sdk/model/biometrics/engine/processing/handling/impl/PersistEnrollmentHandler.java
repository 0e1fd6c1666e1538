package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

/**
 * PersistEnrollmentHandler expects to be supplied to biometrics processor as one and only handler i.e. it won't match anything against any template and as such contrary to {@link AdaptiveEnrollmentHandler}
 * never reads previously stored templates.
 * If your enrollment data needs to be persisted but you do not require additional enrollment e.g. for the purpose of adaptive enrollment or
 * if you could supply more biometrics data and update you data at a later stage then you can use this as processing output handler e.g. just store the digested template
 */
public class PersistEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType> {

    private final ITemplatesStorage storage;

    /**
     * @param storage used for storing analized biometric data records aka batch of templates
     */
    public PersistEnrollmentHandler(ITemplatesStorage storage) {
        this.storage = storage;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        boolean result = false;
        // A null storage and an IOException both give FATAL_ERROR. Success requires store() to
        // return normally.
        if (storage != null) {
            try {
                storage.store(biometricDigestResult.getOutputs());
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (result) {
            return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "Store success");
        }

        return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Storage failed");
    }

}
