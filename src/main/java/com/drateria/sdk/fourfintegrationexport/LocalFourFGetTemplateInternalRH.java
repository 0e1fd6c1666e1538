/*
 * Result handler that asks the native library to build a template from its stored image through
 * processStoredImage, using the format and config string given at construction, then hands it to
 * storage as a one-element template array. Success is reported only after the store completes. A
 * null storage, a single-byte native result or an IOException each yield a FATAL_ERROR outcome;
 * the single-byte case also logs the native error code.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.util.Log;

import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

public class LocalFourFGetTemplateInternalRH<InputType> implements IBiometricResultHandler<InputType> {

  private final ITemplatesStorage storage;
  private static final String LOG_TAG = LocalFourFGetTemplateInternalRH.class.getName();

  private final String config;
  private final int format;

  public LocalFourFGetTemplateInternalRH(ITemplatesStorage storage,
                                         int format,
                                         String config) {
    this.storage = storage;
    this.format = format;
    this.config = config;
  }

  @Override
  public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
    Log.d(LOG_TAG, "template from liveness handleResult");
    // Without storage the native call is skipped and the generic fatal outcome at the end is
    // returned.
    if (storage != null) {
      try {
        byte[] template = null;

        template = FourFIntegrationWrapper.processStoredImage(format, config);

        // A single-byte result holds the error code
        if(template.length == 1)
        {
          Log.e(LOG_TAG, "FourF ERROR Code = " +template[0]);
          return new BiometricOutcome(
                  false,
                  BiometricOutcome.FATAL_ERROR,
                  "Template from liveness failed, Code ="+ template[0]);
        }
        // The storage takes an array of templates, so the single template is wrapped in a
        // one-element array.
        byte[][] actual = new byte[1][];
        actual[0] = template;

        storage.store(actual);

        return new BiometricOutcome(
                true,
                BiometricOutcome.SUCCESS, "Template from liveness success");

      } catch (IOException e) {
        // The exception is printed and control falls through to the generic fatal outcome below.
        e.printStackTrace();
      }
    }

    return new BiometricOutcome(
            false,
            BiometricOutcome.FATAL_ERROR,
            "Template from liveness fatal error");
  }
}
