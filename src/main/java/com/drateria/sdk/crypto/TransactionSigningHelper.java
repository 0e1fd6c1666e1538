package com.drateria.sdk.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * Signs transaction data with a private key held in the Android keystore.
 */
public class TransactionSigningHelper {

    /**
     * Signs the data with the private key stored under the alias keyUuid, using a signature
     * algorithm such as "SHA256withECDSA", and returns the signature bytes. An alias with no
     * private key gives a KeyStoreException.
     */
    public static byte[] signData(String keyUuid, byte[] data, String algorithm)
            throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, IOException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(keyUuid, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new KeyStoreException("No private key for alias " + keyUuid);
        }
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        signature.update(data);
        return signature.sign();
    }
}
