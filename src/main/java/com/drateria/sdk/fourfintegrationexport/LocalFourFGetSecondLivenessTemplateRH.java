/*
 * Result handler that asks the native library for a template through processLivenessImage2, using
 * the format and config string given at construction, then hands it to storage as a one-element
 * template array. Success is reported only after the store completes. A null storage, a
 * single-byte native result or an IOException each yield a FATAL_ERROR outcome, and for the
 * single-byte case the message carries the native error code.
 */
package com.drateria.sdk.fourfintegrationexport;

import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

public class LocalFourFGetSecondLivenessTemplateRH<InputType> implements IBiometricResultHandler<InputType> {

  private final ITemplatesStorage storage;
  private static final String LOG_TAG = LocalFourFGetSecondLivenessTemplateRH.class.getName();

  private final String config;
  private final int format;

  public LocalFourFGetSecondLivenessTemplateRH(ITemplatesStorage storage,
                                               int format,
                                               String config) {
    this.storage = storage;
    this.format = format;
    this.config = config;
  }

  @Override
  public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
    // Without storage the native call is skipped and the generic fatal outcome at the end is
    // returned.
    if (storage != null) {
      try {
        byte[] template = null;

        template = FourFIntegrationWrapper.processLivenessImage2(format, config);

        // A single-byte result holds the error code
        if(template.length == 1)
        {
          return new BiometricOutcome(
                  false,
                  BiometricOutcome.FATAL_ERROR,
                  "Second template from liveness failed, Code ="+ template[0]);
        }
        // The storage takes an array of templates, so the single template is wrapped in a
        // one-element array.
        byte[][] actual = new byte[1][];
        actual[0] = template;

        storage.store(actual);

        return new BiometricOutcome(
                true,
                BiometricOutcome.SUCCESS, "Second template from liveness success");

      } catch (IOException e) {
        // The exception is printed and control falls through to the generic fatal outcome below.
        e.printStackTrace();
      }
    }

    return new BiometricOutcome(
            false,
            BiometricOutcome.FATAL_ERROR,
            "Second template from liveness fatal error");
  }
}
