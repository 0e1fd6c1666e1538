/*
 * Decides a local match by packing the enrolled templates into one gallery and passing it, with
 * the newest output vector, to the native BioMatch.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.util.Log;

import com.drateria.sdk.fourfnative.BioMatchResult;
import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.model.biometrics.engine.processing.matching.LocalBiometricMatcher;
import com.drateria.sdk.model.domain.BiometricsResult;

public class LocalFourFBiometricMatcher extends LocalBiometricMatcher {

  private static final String LOG_TAG = LocalFourFBiometricMatcher.class.getName();

  @Override
  public boolean matchBiometrics(byte[][] enrollment, BiometricsResult<?> biometricsResult) {
    // With no enrollment the native matcher is never called and the result is no match.
    if (enrollment == null)
      return false;

    byte[][] outputs = biometricsResult.getOutputs();
    BioMatchResult bioMatchResult = new BioMatchResult();
    // Only the last output is matched; earlier outputs are ignored.
    byte[] vectorToMatch = outputs[outputs.length-1];
    byte[] enrollGallery = FourFIntegrationWrapper.Pack(enrollment);
    bioMatchResult = FourFIntegrationWrapper.BioMatch(vectorToMatch, enrollGallery, bioMatchResult, true);

    // The result counts as a match only when the authorized flag is exactly 1.
    boolean result = (bioMatchResult.getAuthorized() == 1);
    Log.d(LOG_TAG, "FourF Export matched: " + result);

    return result;
  }
}
