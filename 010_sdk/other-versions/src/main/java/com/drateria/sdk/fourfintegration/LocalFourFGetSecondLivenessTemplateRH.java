/*
 * Result handler that ignores the result passed in. It instead asks
 * FourFIntegrationWrapper.processLivenessImage2 for a template built from the second liveness
 * image, using the configured format and config, and stores it as a one-entry array.
 */
package com.drateria.sdk.fourfintegration;

import android.util.Log;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class LocalFourFGetSecondLivenessTemplateRH<InputType> implements IBiometricResultHandler<InputType> {

    private final ITemplatesStorage storage;
    final private int format;
    final private String config;

    private static final String LOG_TAG = LocalFourFGetSecondLivenessTemplateRH.class.getName();

    public LocalFourFGetSecondLivenessTemplateRH(ITemplatesStorage storage, int format, String config){
        this.storage = storage;
        this.format = format;
        this.config = config;
    }

    @Override
    public boolean handleResult(BiometricsResult<InputType> biometricDigestResult) {
        Log.d(LOG_TAG, "template from second liveness image handleResult");
        // Without a storage, nothing is processed and the handler reports failure.
        if(storage!=null) {
            try {

                byte[] template = null;

                template = FourFIntegrationWrapper.processLivenessImage2(format, config);

                // A one-byte array is an error code rather than a template. It is logged and
                // nothing is stored.
                if(template.length == 1)
                {
                    Log.e(LOG_TAG, "FourF ERROR Code = " + template[0]);
                    return false;
                }

                // Storage takes byte[][], so the single template is wrapped. An IOException from
                // store makes the handler return false.
                byte[][] actual = new byte[1][];
                actual[0] = template;
                storage.store(actual);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }
}
