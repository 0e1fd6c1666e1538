package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

/**
 * AdaptiveEnrollmentHandler expects to be supplied to biometrics processor after authentication
 * handler is plugged in. See {@link ChainedHandler}.
 * If your enrollment data is persisted AND your adaptive data is also persisted then you can
 * configure and use this implementation in order to e.g. extract new templates from new samples
 * i.e. a.k.a additional (newly derived/digested/calculated) templates and add them to previously
 * enrolled templates which are embedded in the same persistent storage
 */
public class AdaptiveEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType> {

    private static final String LOG_TAG = AdaptiveEnrollmentHandler.class.getName();
    private final ITemplatesProvider provider;
    private final ITemplatesStorage storage;
    private final int maxAdaptiveCapacity;

    /**
     * @param enrollmentDataProvider provides the currently persisted templates
     * @param storage                used for storing analized biometric data records aka batch of templates
     */
    public AdaptiveEnrollmentHandler(ITemplatesProvider enrollmentDataProvider, ITemplatesStorage storage, int maxAdaptiveCapacity) {
        this.provider = enrollmentDataProvider;
        this.storage = storage;
        this.maxAdaptiveCapacity = maxAdaptiveCapacity;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {

        BiometricOutcome retValue = new BiometricOutcome(true, BiometricOutcome.SUCCESS, "Adaptive enrol success");
        byte[][] adaptive;
        byte[][] enrollment = null;
        try {
            // An IOException ends adaptive enrollment with a fatal error outcome and nothing is
            // stored.
            enrollment = provider.provideTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Adaptive enrol fatal error");
        }
        final byte[][] actual = biometricDigestResult.getOutputs();
        if (enrollment == null) {
            adaptive = actual;
        } else {
            // Existing templates come first and new ones after. For example, 3 enrolled plus 2 new
            // gives 5 entries, with the new ones at indices 3 and 4.
            adaptive = new byte[enrollment.length + actual.length][];
            System.arraycopy(enrollment, 0, adaptive, 0, enrollment.length);
            System.arraycopy(actual, 0, adaptive, enrollment.length, actual.length);
        }

        Log.d(LOG_TAG, "Adaptive enrollment (adaptive.length=)" + adaptive.length + "<= " + maxAdaptiveCapacity + "(maxAdaptiveCapacity) ? " + (adaptive.length <= maxAdaptiveCapacity) + " ### actual=" + actual.length + "");

        // Over capacity nothing is stored, yet the outcome stays success. For example, capacity 4
        // with 5 templates skips store().
        if (adaptive.length <= maxAdaptiveCapacity) {
            try {
                storage.store(adaptive);
            } catch (IOException e) {
                e.printStackTrace();
                retValue = new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Adaptive enrol fatal error");
            }
        }
        return retValue;
    }
}
