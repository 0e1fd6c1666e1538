/*
 * Packs a set of raw templates into the FULL packaging format through the integration wrapper's
 * Pack. A packed result is tagged with the SHA-1 string that EncryptionUtils computes. The version
 * reported is fixed at "0.1".
 */
package com.drateria.sdk.fourf;

import com.drateria.sdk.IBiometricTemplatePackager;
import com.drateria.sdk.PackagingFormat;
import com.drateria.sdk.core.help.EncryptionUtils;
import com.drateria.sdk.fourfintegration.FourFIntegrationWrapper;

import java.security.NoSuchAlgorithmException;

public class FourFFullPackagerBiometric implements IBiometricTemplatePackager {
    @Override
    public String getVersion() {
        return "0.1";
    }

    @Override
    public PackagingFormat getFormat() {
        return PackagingFormat.FULL;
    }

    @Override
    public byte[] pack(byte[][] rawBiometricTemplates) {
        return FourFIntegrationWrapper.Pack(rawBiometricTemplates);
    }

    /**
     * Returns null when the SHA-1 algorithm is not available, after printing the stack trace, so
     * callers have to handle a null tag.
     */
    @Override
    public String tag(byte[] packedTemplate) {
        try {
            return EncryptionUtils.toSHA1(packedTemplate);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
