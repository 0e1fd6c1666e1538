package com.drateria.sdk.model.biometrics.packaging;

import com.drateria.sdk.model.domain.PackagingFormat;

/**
 * Packs the raw data of one biometric into a template, and tags packed data.
 */
public interface IBiometricTemplatePackager {

    byte[] pack(String biometricID, byte[][] rawData);

    String getPackagingVersion();

    String getSupportedBiometricUID();

    PackagingFormat getSupportedFormat();

    String tag(byte[] packedData);
}
