/*
 * Defines an alias-based contract for creating AES secret keys, reading keys back, and checking
 * whether a key exists or is hardware-backed, plus a nested factory that builds one of two
 * implementations depending on the platform level. Callers pick the factory method for the
 * device's API level, then use the returned object for all key calls with the same alias strings.
 */
package com.drateria.sdk.security;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public interface SimpleAndroidKeyStore {

    /**
     * Generates a new secret key stored under the alias; failures in the underlying crypto setup
     * surface as the two declared exceptions.
     */
    @NonNull
    SecretKey createSecretKey(@NonNull String keyAlias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    @NonNull
    KeyPair createKeyPair(@NonNull String keyAlias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    //it will return either a SecretKey or a PrivateKey depending on the given alias
    @Nullable
    Key getKey(@NonNull String keyAlias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException;

    boolean containsAlias(@NonNull String keyAlias) throws KeyStoreException;

    /**
     * Check if a certain key is SAFELY INSIDE the hardware or not,
     * @param privateKey the private key
     * @return TRUE/FALSE
     */
    boolean isKeyInsideHardware(PrivateKey privateKey);
    boolean isKeyInsideHardware(SecretKey secretKey);

    /**
     * The no-argument factory needs API M; the Context variant works from KITKAT and uses the
     * Context for its preference storage.
     */
    class Impl {

        @NonNull
        @RequiresApi(android.os.Build.VERSION_CODES.M)
        public static SimpleAndroidKeyStore newInstance() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
            return new SimpleAndroidKeyStoreMImpl();
        }

        @NonNull
        @RequiresApi(android.os.Build.VERSION_CODES.KITKAT)
        public static SimpleAndroidKeyStore newInstance(@NonNull Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
            return new SimpleAndroidKeyStoreKImpl(context);
        }
    }
}
