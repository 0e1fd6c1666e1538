/*
 * Creates and reads AES keys directly inside AndroidKeyStore for API M and up, with no separate
 * storage, so every lookup and presence check goes to the key store by alias. The hardware checks
 * ask the key store's own key factories for KeyInfo and treat any lookup failure as not in
 * hardware.
 */
package com.drateria.sdk.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

@RequiresApi(android.os.Build.VERSION_CODES.M)
class SimpleAndroidKeyStoreMImpl implements SimpleAndroidKeyStore {

    private final KeyStore mKeyStore;

    SimpleAndroidKeyStoreMImpl() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is required before the key store can be queried.
        mKeyStore.load(null);
    }

    @Override
    @NonNull
    public SecretKey createSecretKey(@NonNull String keyAlias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Using the key store's provider makes the generated key live in AndroidKeyStore under
        // keyAlias rather than in app memory.
        KeyGenerator keyGenerator = KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, mKeyStore.getProvider());

        // Configures an AES-GCM key for encryption and decryption with no padding; turning off
        // required randomized encryption lets callers pass their own IV.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build();

        keyGenerator.init(keyGenParameterSpec);
        return keyGenerator.generateKey();
    }

    @Override
    @NonNull
    public KeyPair createKeyPair(@NonNull String keyAlias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Nullable
    @Override
    public Key getKey(@NonNull String keyAlias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        // Returns whatever entry the alias holds, or null when there is none; no password is used.
        return mKeyStore.getKey(keyAlias, null);
    }

    @Override
    public boolean containsAlias(@NonNull String keyAlias) throws KeyStoreException {
        return mKeyStore.containsAlias(keyAlias);
    }

    @Override
    public boolean isKeyInsideHardware(SecretKey secretKey) {
        try {
            // KeyInfo is obtained through a factory of the AndroidKeyStore provider for the key's
            // algorithm.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), mKeyStore.getProvider());
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            return  keyInfo.isInsideSecureHardware();

        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // A false result therefore means either a software-backed key or that KeyInfo could
            // not be read.
            return false;
        }
    }

    @Override
    public boolean isKeyInsideHardware(PrivateKey privateKey) {
        try {
            // Private keys are checked the same way, through KeyFactory.
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), mKeyStore.getProvider());
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            return  keyInfo.isInsideSecureHardware();

        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
