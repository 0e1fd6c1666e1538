package com.drateria.sdk.fourfintegrationexport;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

/**
 * Allow 2nd template capture of accepted finish input.
 * Useful for adaptive authentication where a risk event has occurred which result in a 2nd fingerprint capture
 */
public class AdaptiveEnrollmentHandlerLive<InputType> implements IBiometricResultHandler<InputType> {
    private static final String LOG_TAG = AdaptiveEnrollmentHandlerLive.class.getName();

    private final ITemplatesProvider provider;
    private final ITemplatesStorage storage;
    private final ITemplatesStorage newTemplateStore;
    private final int cap; //max number of templates

    /**
     * Base enrollment handler.
     * @param enrollmentDataProvider source of previous enrollment
     * @param storage target storage for input result
     * @param newTemplateStore target store for new second template capture
     * @param cap max number of templates for storage
     */
    public AdaptiveEnrollmentHandlerLive(ITemplatesProvider enrollmentDataProvider, ITemplatesStorage storage, ITemplatesStorage newTemplateStore, int cap) {
        this.provider = enrollmentDataProvider; //src
        this.storage = storage; //target
        this.newTemplateStore = newTemplateStore; //2nd template store
        this.cap = cap; //target cap
    }

    /**
     * Callback receiver for in result, process capture and capture result
     * @param biometricDigestResult new input result
     * @return BiometricOutcome object with representation of success state for pretty feedback. True if extract && store were successful.
     */
    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        // This is the default outcome. It is also returned unchanged when the merged set exceeds
        // cap, so that case reports success although nothing is stored.
        BiometricOutcome retValue = new BiometricOutcome(true, BiometricOutcome.SUCCESS, "Second template from liveness success");

        byte[][] enrollment = null;
        byte[][] actual = null;
        byte[][] adaptive = null;

        try {
            // pull original enrolment templates
            enrollment = provider.provideTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            // A retrieval failure returns code 187 and leaves storage untouched.
            return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Adaptive enrol template retrieval failed");
        }

        //2nd template from liveness
        try {
            // pull enrolment templates from additional capture
            actual = newTemplateStore.restore();
        } catch (IOException e) {
            e.printStackTrace();
            return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR,
                    "Adaptive auth template retrieval failed");
        }

        // Without an earlier enrolment the new capture alone is stored. Otherwise enrolment
        // templates come first and new ones after: 3 enrolled plus 1 new gives 4 entries, with the
        // new one at index 3.
        if (enrollment == null) {
            // no enrollment exist
            adaptive = actual;
        } else {
            // append the adaptive capture to the enrollment templates
            adaptive = new byte[enrollment.length + actual.length][];
            System.arraycopy(enrollment, 0, adaptive, 0, enrollment.length);
            System.arraycopy(actual, 0, adaptive, enrollment.length, actual.length);
        }

        // The cap is inclusive: a merged length equal to cap is still stored.
        if (adaptive.length > cap) {
            return retValue; // capped
        }

        try {
            // try store
            storage.store(adaptive);
        } catch (IOException e) {
            e.printStackTrace();
            retValue = new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR,
                    "Second template from liveness store failed");
        }

        return retValue;
    }
}
