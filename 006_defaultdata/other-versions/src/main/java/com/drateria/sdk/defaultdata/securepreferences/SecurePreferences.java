package com.drateria.sdk.defaultdata.securepreferences;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper over default {@link SharedPreferences} implementation, using {@link Cipher} for
 * encryption of values.
 * <p>
 * Keys are hashed using SHA-256, while values are encrypted using
 * AES-256-GCM, which provides both confidentiality and authentication.
 * <p>
 * Thread safety is ensured by instance synchronization on key operations.
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
public class SecurePreferences implements SharedPreferences {
    /**
     * Underlying preferences. They only ever see hashed keys and encrypted, Base64-encoded values.
     */
    private final SharedPreferences mDelegate;
    /**
     * AES data key that encrypts every value. It is held in memory for the life of this instance.
     */
    private final SecretKey mSecretKey;

    /**
     * Android Keystore constant
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Entry that stores the wrapped data key. It is hashed like any other key, so it shares the
     * file with user entries.
     */
    private static final String KEY_SECRET_KEY = "__com.drateria.sdk.preferences.secure.key__";

    /**
     * Cipher transformation used for values and for wrapping with an AES master key.
     */
    private static final String AES_TRANSFORMATION_MODE = "AES/GCM/NoPadding";

    /**
     * Cipher transformation for AES key wrap with an RSA master key.
     */
    private static final String RSA_TRANSFORMATION_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Output must have no line breaks, and decoding has to use the same flags.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /**
     * Factory method to create {@code SecurePreferences} instance.
     *
     * @param delegate        the preferences that will be used as delegate.
     * @param masterKeyAlias  is the masterKeyAlias for wrapping generated AES key in the Android Keystore.
     * @return a {@code SecurePreferences} instance.
     * @throws GeneralSecurityException if the secret key was not found and could not be created.
     * @throws IOException           if there was an unexpected exception.
     */
    @NonNull
    public static SecurePreferences create(@NonNull SharedPreferences delegate,
                                           @NonNull String masterKeyAlias)
            throws GeneralSecurityException, IOException {

        SecretKey secretKey = getOrCreateKey(delegate, masterKeyAlias);
        return new SecurePreferences(delegate, secretKey);
    }

    /**
     * Constructor of {@code SecurePreferences}.
     *
     * @param delegate  the preferences that will be used as delegate.
     * @param secretKey is the secret key for encryption/decryption operations.
     * @deprecated use {@link SecurePreferences#create(SharedPreferences, String)} static method instead
     */
    @Deprecated
    public SecurePreferences(@NonNull SharedPreferences delegate, @NonNull SecretKey secretKey) {
        mDelegate = delegate;
        mSecretKey = secretKey;
    }

    @Override
    @Nullable
    public String getString(@NonNull String key, @Nullable String defValue) {
        final String encryptedValue = getDecrypted(key);
        return encryptedValue != null ? encryptedValue : defValue;
    }

    @Override
    @Nullable
    public Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defValues) {
        // Each member of the set is encrypted on its own with its own IV. If any member fails to
        // decrypt, the whole read fails.
        final Set<String> encryptedSet = mDelegate.getStringSet(hashPreferenceKey(key), null);
        if (encryptedSet == null) return defValues;

        final Set<String> decryptedSet = new HashSet<>(encryptedSet.size());
        for (String encryptedValue : encryptedSet) {
            try {
                final String value = decrypt(encryptedValue);
                decryptedSet.add(value);
            } catch (GeneralSecurityException | IOException ex) {
                throw new SecurityException("Decryption failed for key=" + key, ex);
            }
        }
        return decryptedSet;
    }

    @Override
    public int getInt(@NonNull String key, int defValue) {
        // Numbers and booleans are stored as decimal text. Non-numeric text under the key makes
        // the parse throw NumberFormatException.
        final String encryptedValue = getDecrypted(key);
        return encryptedValue != null ? Integer.parseInt(encryptedValue) : defValue;
    }

    @Override
    public long getLong(@NonNull String key, long defValue) {
        final String encryptedValue = getDecrypted(key);
        return encryptedValue != null ? Long.parseLong(encryptedValue) : defValue;
    }

    @Override
    public float getFloat(@NonNull String key, float defValue) {
        final String encryptedValue = getDecrypted(key);
        return encryptedValue != null ? Float.parseFloat(encryptedValue) : defValue;
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defValue) {
        final String encryptedValue = getDecrypted(key);
        return encryptedValue != null ? Boolean.parseBoolean(encryptedValue) : defValue;
    }

    @Override
    public boolean contains(@NonNull String key) {
        // The key is hashed here as well, so contains agrees with reads and writes.
        return mDelegate.contains(hashPreferenceKey(key));
    }

    @NonNull
    @Override
    public Editor edit() {
        return new SecureEditor(mDelegate.edit());
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the delegate's map as stored: hashed keys with encrypted Base64 values.
        return mDelegate.getAll();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The delegate invokes listeners with its own keys, which are the hashed ones.
        mDelegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mDelegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Decrypts a value stored as base 64 of: IV length, IV and AES-GCM cipher text.
     *
     * @param input the value to decrypt.
     * @return the decrypted value, in string format.
     */
    @NonNull
    private String decrypt(@NonNull String input) throws GeneralSecurityException, IOException {
        // Layout: a 4-byte big-endian IV length, the IV, then the ciphertext with a 16-byte tag at
        // the end. For example, a 5-byte value takes 4 + 12 + 5 + 16 = 37 bytes.
        ByteBuffer cipherMessageBuffer = ByteBuffer.wrap(Base64.decode(input.getBytes(), BASE64_FLAGS));

        final int ivSize = cipherMessageBuffer.getInt();
        final byte[] iv = new byte[ivSize];
        cipherMessageBuffer.get(iv);

        final byte[] cipherText = new byte[cipherMessageBuffer.remaining()];
        cipherMessageBuffer.get(cipherText);

        final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE);
        cipher.init(Cipher.DECRYPT_MODE, mSecretKey, getAlgorithmParameterSpec(iv));

        // GCM may hold back all output until doFinal has checked the tag, so update can return
        // null. A tag mismatch throws AEADBadTagException.
        ByteArrayOutputStream output = new ByteArrayOutputStream(cipher.getOutputSize(cipherText.length));
        int offset = 0;
        while (offset < cipherText.length) {
            final int length = Math.min(BATCH_SIZE, cipherText.length - offset);
            final byte[] batch = cipher.update(cipherText, offset, length);
            if (batch != null) output.write(batch);
            offset += length;
        }
        final byte[] batch = cipher.doFinal();
        if (batch != null) output.write(batch);
        // Uses the default charset, matching getBytes() in encrypt.
        return output.toString();
    }

    /**
     * Decrypt the value of the given key, synchronized by the instance.
     *
     * @param key the plain key used to retrieve the encrypted value.
     * @return the decrypted value of given key, or null if there is none.
     */
    @Nullable
    private synchronized String getDecrypted(@NonNull String key) {

        System.currentTimeMillis();
        // A missing key returns null without decrypting. Any decryption failure throws
        // SecurityException instead of falling back to the default.
        final String encryptedValue = mDelegate.getString(hashPreferenceKey(key), null);

        try {
            String result = null;
            if (encryptedValue != null) {
                result = decrypt(encryptedValue);
            }
            return result;
        } catch (GeneralSecurityException | IOException ex) {
            throw new SecurityException("Decryption failed for key=" + key, ex);
        }
    }

    private AlgorithmParameterSpec getAlgorithmParameterSpec(byte[] iv) {
        // 128-bit authentication tag, the same length that encrypt produces.
        return new GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv);
    }

    /**
     * Hashes every key and encrypts every value before handing it to the delegate editor. Nothing
     * is written until commit or apply.
     */
    private class SecureEditor implements Editor {
        private final Editor mDelegate;

        SecureEditor(@NonNull Editor editor) {
            mDelegate = editor;
        }

        @NonNull
        @Override
        public Editor putString(@NonNull String key, @Nullable String value) {
            return putEncrypted(key, value);
        }

        @NonNull
        @Override
        public Editor putStringSet(@NonNull String key, @Nullable Set<String> values) {
            if (values == null) {
                mDelegate.putStringSet(hashPreferenceKey(key), null);
                return this;
            }

            final Set<String> encryptedSet = new HashSet<>(values.size());
            for (String value : values) {
                try {
                    final String encryptedValue = encrypt(value);
                    encryptedSet.add(encryptedValue);
                } catch (GeneralSecurityException ex) {
                    throw new SecurityException("Encryption failed", ex);
                }
            }
            mDelegate.putStringSet(hashPreferenceKey(key), encryptedSet);
            return this;
        }

        @Override
        public Editor putInt(@NonNull String key, int value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public Editor putLong(@NonNull String key, long value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public Editor putFloat(@NonNull String key, float value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public Editor putBoolean(@NonNull String key, boolean value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @NonNull
        @Override
        public Editor remove(@NonNull String key) {
            mDelegate.remove(hashPreferenceKey(key));
            return this;
        }

        @NonNull
        @Override
        public Editor clear() {
            // The stored wrapped data key is written back, so a later create() on this file
            // reuses the same key.
            final String wrappedKey = SecurePreferences.this.mDelegate.getString(hashPreferenceKey(KEY_SECRET_KEY), null);
            mDelegate.clear();
            mDelegate.putString(hashPreferenceKey(KEY_SECRET_KEY), wrappedKey);
            return this;
        }

        @Override
        public boolean commit() {
            return mDelegate.commit();
        }

        @Override
        public void apply() {
            mDelegate.apply();
        }

        @NonNull
        private String encrypt(@NonNull String input) throws GeneralSecurityException {

            final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE);
            // A fresh random IV for every value. Reusing an IV with the same GCM key breaks both
            // confidentiality and authentication.
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, getAlgorithmParameterSpec(generateIv()));

            final byte[] value = input.getBytes();
            // Sized exactly: 4 + IV + plaintext + 16-byte tag. For example, "true" takes 4 + 12 +
            // 4 + 16 = 36 bytes, so array() holds no unused bytes.
            ByteBuffer cipherMessage = ByteBuffer.allocate(Integer.BYTES + cipher.getIV().length + cipher.getOutputSize(value.length))
                    .putInt(cipher.getIV().length).put(cipher.getIV());

            int offset = 0;
            while (offset < value.length) {
                final int length = Math.min(BATCH_SIZE, value.length - offset);
                final byte[] batch = cipher.update(value, offset, length);
                if (batch != null) cipherMessage.put(batch);
                offset += length;
            }
            final byte[] batch = cipher.doFinal();
            if (batch != null) cipherMessage.put(batch);
            return new String(Base64.encode(cipherMessage.array(), BASE64_FLAGS));
        }

        /**
         * Hash given key, encrypt given value, and store it to the delegate editor.
         *
         * @param key   the key to be hashed and used to store the value.
         * @param value the value to be encrypted and stored.
         * @return a {@code SharedPreferences.Editor} for chained operations.
         */
        private synchronized Editor putEncrypted(@NonNull String key,
                                                 @Nullable String value) {

            // A null value is passed to the delegate as null, which Android preferences treat as
            // removing the key.
            String encryptedValue = null;

            if (value != null) {
                try {
                    encryptedValue = encrypt(value);
                } catch (GeneralSecurityException ex) {
                    throw new SecurityException("Encryption failed for key=" + key, ex);
                }
            }
            mDelegate.putString(hashPreferenceKey(key), encryptedValue);
            return this;
        }

        private byte[] generateIv() {
            // A 12-byte IV is the standard size for GCM.
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            return iv;
        }

    }

    private static final int AUTHENTICATION_TAG_LENGTH = 128;

    private static final int IV_SIZE = 12;

    /**
     * Used to hold the bytes of encrypted data at a time.
     */
    private static final int BATCH_SIZE = 8 * 1024;


    /**
     * Get the Secret Key stored in the object's delegate.
     * <p>
     * In case the secret key was not found, use the given MasterKey to create one a store it to the delegate editor.
     *
     * @param masterKeyAlias is the master key stored in the Android Keystore
     * @return a {@code SecretKey} instance.
     */
    @SuppressWarnings("ConstantConditions")
    private static SecretKey getOrCreateKey(final SharedPreferences delegate, final String masterKeyAlias)
            throws GeneralSecurityException, IOException {

        // The alias must already name an entry in the Android Keystore. The caller creates it
        // before calling this.
        final KeyStore androidKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        androidKeyStore.load(null);
        final KeyStore.Entry masterKey = androidKeyStore.getEntry(masterKeyAlias, null);
        final String encryptedSecretKey = delegate.getString(hashPreferenceKey(KEY_SECRET_KEY), null);

        // On first use a data key is generated and stored. Later calls unwrap the stored key with
        // the same master key.
        return encryptedSecretKey == null ? createAesKey(delegate, masterKey) : getAesKey(encryptedSecretKey, masterKey);

    }

    private static SecretKey createAesKey(final SharedPreferences delegate, final KeyStore.Entry masterKey)
            throws GeneralSecurityException {

        // Create the KeyGenerator instance
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 256-bit AES data key.
        generator.init(256);

        // Generate the secret key
        final SecretKey secretKey = generator.generateKey();
        byte[] cipheredText;

        // RSA entries wrap the key with the public key. AES entries encrypt it with GCM using an
        // IV chosen by the keystore, stored as length, IV, ciphertext. A 32-byte key takes 4 + 12
        // + 48 = 64 bytes.
        if (masterKey instanceof KeyStore.PrivateKeyEntry) {
            final Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION_MODE);
            cipher.init(Cipher.WRAP_MODE, ((KeyStore.PrivateKeyEntry) masterKey).getCertificate().getPublicKey());
            cipheredText = cipher.wrap(secretKey);
        } else if (masterKey instanceof KeyStore.SecretKeyEntry) {
            final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, ((KeyStore.SecretKeyEntry) masterKey).getSecretKey());
            final int length = cipher.getIV().length + cipher.getOutputSize(secretKey.getEncoded().length);
            ByteBuffer cipherMessage = ByteBuffer.allocate(Integer.BYTES + length)
                    .putInt(cipher.getIV().length).put(cipher.getIV())
                    .put(cipher.doFinal(secretKey.getEncoded()));
            cipheredText = cipherMessage.array();
        } else {
            throw new UnsupportedOperationException("MasterKey type=" + masterKey.getClass().getSimpleName() + " is not supported!");
        }

        // Persisted with apply. The in-memory preferences see it at once, so later reads on this
        // file find it.
        delegate.edit().putString(hashPreferenceKey(KEY_SECRET_KEY), Base64.encodeToString(cipheredText, BASE64_FLAGS)).apply();

        return secretKey;
    }

    private static SecretKey getAesKey(String encryptedSecretKey, KeyStore.Entry masterKey)
            throws GeneralSecurityException {

        if (masterKey instanceof KeyStore.PrivateKeyEntry) {
            final Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION_MODE);
            cipher.init(Cipher.UNWRAP_MODE, ((KeyStore.PrivateKeyEntry) masterKey).getPrivateKey());
            final byte[] ciphertext = Base64.decode(encryptedSecretKey, BASE64_FLAGS);
            // The unwrapped bytes are rebuilt as an AES secret key.
            return (SecretKey) cipher.unwrap(ciphertext, "AES", Cipher.SECRET_KEY);
        } else if (masterKey instanceof KeyStore.SecretKeyEntry) {

            ByteBuffer cipherMessageBuffer = ByteBuffer.wrap(Base64.decode(encryptedSecretKey.getBytes(), BASE64_FLAGS));

            final int ivSize = cipherMessageBuffer.getInt();
            final byte[] iv = new byte[ivSize];
            cipherMessageBuffer.get(iv);

            final byte[] cipherText = new byte[cipherMessageBuffer.remaining()];
            cipherMessageBuffer.get(cipherText);

            final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE);
                // Same 128-bit tag length the keystore uses when encrypting.
                cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) masterKey).getSecretKey(), new GCMParameterSpec(128, iv));

            return new SecretKeySpec(cipher.doFinal(cipherText), "AES");
        } else {
            throw new UnsupportedOperationException("MasterKey type=" + masterKey.getClass().getSimpleName() + " is not supported!");
        }
    }

    /**
     * Hash a given plain key using {@code SHA-256} hashing algorithm, providing key irreversibility.
     *
     * @param prefKey the key to be hashed, using {@link StandardCharsets#UTF_8}.
     * @return a string representing the base 64 of hashed input, using {@link Base64#NO_WRAP}.
     */
    @NonNull
    private static String hashPreferenceKey(@NonNull String prefKey) {
        // Deterministic hashing: the same plain key always maps to the same stored key, so lookups
        // work, but plain keys can't be read back from the file. A 32-byte digest becomes 44
        // Base64 characters.
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = prefKey.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            final byte[] key = digest.digest();
            return Base64.encodeToString(key, BASE64_FLAGS);
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new SecurityException(ex);
        }
    }

}
