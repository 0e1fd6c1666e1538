/*
 * Keeps AES keys from API KITKAT up by generating each AES key in software, wrapping it with an
 * RSA key pair created inside AndroidKeyStore under the same alias, and saving the wrapped bytes
 * as Base64 in private SharedPreferences. getKey reverses this: it finds the preference entry by
 * the hashed alias, fetches the RSA private key by the plain alias, and unwraps. Both stores share
 * the alias, so containsAlias needs an entry in each. The hardware checks always report false
 * here.
 */
package com.drateria.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

@RequiresApi(android.os.Build.VERSION_CODES.KITKAT)
class SimpleAndroidKeyStoreKImpl implements SimpleAndroidKeyStore {

    private static final String SECRET_KEYS_STORE_FILENAME = "com.drateria.sdk.secret-keys-vault";
    /**
     * wrap and unwrapKey must use the same RSA transformation, or unwrapping fails.
     */
    private static final String RSA_TRANSFORMATION_MODE = "RSA/ECB/PKCS1Padding";
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private final KeyStore mKeyStore;
    private final SharedPreferences mPreferences;
    private final Context mContext;

    SimpleAndroidKeyStoreKImpl(Context context)
            throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before any alias lookup or
        // key retrieval.
        mKeyStore.load(null);
        mContext = context;
        mPreferences = context.getSharedPreferences(SECRET_KEYS_STORE_FILENAME, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public SecretKey createSecretKey(@NonNull String keyAlias)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        SecretKey key = keyGen.generateKey();

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate for the RSA key is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);

        // The RSA entry uses the caller's alias directly, while the preference entry uses its
        // hash, so the two are linked only through the alias.
        KeyPairGeneratorSpec masterKeySpec = new KeyPairGeneratorSpec.Builder(mContext)
                .setAlias(keyAlias)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        // Taking the provider from mKeyStore makes the pair be generated and kept inside
        // AndroidKeyStore.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", mKeyStore.getProvider());
        kpGenerator.initialize(masterKeySpec);
        final KeyPair masterKey = kpGenerator.generateKeyPair();
        try {
            // apply() writes asynchronously; reusing an alias overwrites the earlier wrapped value
            // in preferences.
            mPreferences.edit().putString(hashPreferenceKey(keyAlias), wrap(key, masterKey.getPublic())).apply();
        } catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            // Checked wrapping and encoding failures are rethrown as the interface's declared
            // exception type.
            throw new InvalidAlgorithmParameterException(e);
        }

        return key;
    }

    @NonNull
    @Override
    public KeyPair createKeyPair(@NonNull String keyAlias)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Nullable
    @Override
    public Key getKey(@NonNull String keyAlias)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        try {
            // A missing preference entry means no key was created for this alias, so null is
            // returned without touching the key store.
            String encryptedKey = mPreferences.getString(hashPreferenceKey(keyAlias), null);
            if (encryptedKey == null) {
                return null;
            }

            // No password is used for AndroidKeyStore entries.
            PrivateKey masterKey = (PrivateKey) mKeyStore.getKey(keyAlias, null);
            return unwrapKey(encryptedKey, masterKey);
        } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException e ) {
            // Only the message of the cause is carried over.
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    @Override
    public boolean containsAlias(@NonNull String keyAlias) {
        try {
            // Any hashing or key store error is reported as absent.
            return mPreferences.contains(hashPreferenceKey(keyAlias)) && mKeyStore.containsAlias(keyAlias);
        }
        catch (UnsupportedEncodingException | NoSuchAlgorithmException | KeyStoreException e){
            return false;
        }
    }

    @Override
    public boolean isKeyInsideHardware(PrivateKey privateKey) {
        // Keys here are always reported as outside secure hardware.
        return false;
    }

    @Override
    public boolean isKeyInsideHardware(SecretKey secretKey) {
        return false;
    }

    private String wrap(SecretKey key, PublicKey publicKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION_MODE);
        cipher.init(Cipher.WRAP_MODE, publicKey);
        // NO_WRAP keeps the Base64 text on one line; unwrapKey decodes with the same flags.
        return new String(Base64.encode(cipher.wrap(key), BASE64_FLAGS));
    }

    private SecretKey unwrapKey(@NonNull String encodedKeyB64, @NonNull PrivateKey masterKey) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION_MODE);
        cipher.init(Cipher.UNWRAP_MODE, masterKey);
        byte[] encryptedKey = Base64.decode(encodedKeyB64, BASE64_FLAGS);
        // The unwrapped bytes are rebuilt as an AES secret key.
        return (SecretKey) cipher.unwrap(encryptedKey, "AES", Cipher.SECRET_KEY);
    }

    @NonNull
    private String hashPreferenceKey(@NonNull String prefKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytesOfMessage = prefKey.getBytes("UTF-8");
        messageDigest.update(bytesOfMessage, 0, bytesOfMessage.length);
        return Base64.encodeToString(messageDigest.digest(), BASE64_FLAGS);
    }

}
