package com.drateria.sdk.model.biometrics.packaging;

import com.drateria.sdk.model.help.EncryptionUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Basic implementation of ITempalte Packager used for
 * package processed templates into byte arrays ready to be stored
 * in any convenient way.
 * @see com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage
 */
public abstract class AbstractBiometricTemplatePackager implements IBiometricTemplatePackager {

    /**
     * Equal packed data always yields the same SHA-1 tag.
     */
    @Override
    public String tag(byte[] packedData) {
        try {
            return EncryptionUtils.toSHA1(packedData);
        } catch (NoSuchAlgorithmException e) {
            // When SHA-1 is unavailable the error is only printed and the caller gets null instead
            // of a tag.
            e.printStackTrace();
        }
        return null;
    }
}
