/*
 * Packages 4F raw data in the FULL format by returning the first array of rawData as is, and
 * rejects any other biometric id.
 */
package com.drateria.sdk.fourf;

import com.drateria.sdk.model.biometrics.packaging.AbstractBiometricTemplatePackager;
import com.drateria.sdk.model.domain.PackagingFormat;

/**
 * Packages only the first 4F template of the raw data in the full format.
 */
public class FourFFullBiometricTemplatePackager extends AbstractBiometricTemplatePackager {
    @Override
    public byte[] pack(String biometricID, byte[][] rawData) {
        // For example, pack("4F", {t, m}) returns t, while pack("X", {t}) throws
        // IllegalArgumentException.
        if (!"4F".equals(biometricID)) {
            throw new IllegalArgumentException("This packager can only package "+getSupportedBiometricUID()+".");
        }
        return rawData[0];
    }

    @Override
    public String getPackagingVersion() {
        // The version string is taken from FourFInterface.PUBLIC_VERSION.
        return FourFInterface.PUBLIC_VERSION;
    }

    @Override
    public String getSupportedBiometricUID() {
        return "4F";
    }

    @Override
    public PackagingFormat getSupportedFormat() {
        return PackagingFormat.FULL;
    }
}
