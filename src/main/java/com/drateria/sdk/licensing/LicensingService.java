/*
 * Declares the licensing operations: validating a licence, verifying a message and extracting a
 * licence's features.
 */
package com.drateria.sdk.licensing;

import com.drateria.sdk.licensing.exception.LicenseException;

public interface LicensingService {
    String validateLicence(String licence) throws LicenseException;

    String verifyMessage(String message) throws  LicenseException;

    /**
     * Unlike the two methods above, declares no checked LicenseException.
     */
    String extractLicenceFeatures(String licence);
}
