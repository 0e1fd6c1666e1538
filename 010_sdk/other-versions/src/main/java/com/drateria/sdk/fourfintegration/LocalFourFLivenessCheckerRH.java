/*
 * Result handler that checks liveness on the last output vector of a biometric result. It passes
 * that vector and the configured template format code to FourFIntegrationWrapper.isLiveFormat, and
 * the handler succeeds only on a PASS code.
 */
package com.drateria.sdk.fourfintegration;

import android.util.Log;

import com.drateria.sdk.IBiometricFormats;
import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.IBiometricResultHandler;
import com.drateria.sdk.fourf.FourFInterface;

public class LocalFourFLivenessCheckerRH<InputType> implements IBiometricResultHandler<InputType>  {

    private static final String LOG_TAG = LocalFourFLivenessCheckerRH.class.getName();
    private IBiometricFormats.TemplateFormat format;

    public LocalFourFLivenessCheckerRH(IBiometricFormats.TemplateFormat informat) {
        super();
        this.format = informat;
    }

    @Override
    public boolean handleResult(BiometricsResult<InputType> biometricsResult) {
        Log.d(LOG_TAG, "LivenessChecker");
        byte[][] outputs = biometricsResult.getOutputs();
        // Only the last element of the outputs is checked. Earlier outputs are ignored.
        byte[] vectorToCheck = outputs[outputs.length - 1];
        int livenessResult = FourFIntegrationWrapper.isLiveFormat(vectorToCheck, format.getCode());

        // Any code other than PASS, including error codes, returns false. Both outcomes are logged
        // with the raw code.
        if (livenessResult == FourFInterface.LivenessResult.PASS.getCode()) {
            Log.d(LOG_TAG, "Liveness PASS: " + livenessResult);
            return true;
        } else {
            Log.d(LOG_TAG, "Liveness FAIL: " + livenessResult);
            return false;
        }
    }
}
