/*
 * Loads a PKCS#12 keystore from a caller-supplied stream with its password; the stream is not
 * closed here.
 */
package com.drateria.sdk.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Keystore helpers.
 */
public class SecurityUtils {

    public static KeyStore loadPKCS12Keystore(InputStream input, char[] password)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Per KeyStore.load, a null stream gives an empty keystore, and a wrong password surfaces
        // as an IOException.
        keyStore.load(input, password);
        return keyStore;
    }
}
