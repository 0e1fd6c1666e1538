/*
 * SharedPreferences wrapper that stores each value AES-GCM encrypted under a SHA-256 hash of its
 * key, and delegates the actual storage to another SharedPreferences. Reads hash the key, fetch
 * the Base64 record from the delegate, and decrypt it. Writes go through the inner editor, which
 * turns numbers and booleans into strings, encrypts them with a fresh random IV, and stages them
 * under the hashed key. Typed getters parse the decrypted string back, so reading a value as a
 * different type than it was written can throw. getAll and the listener methods pass straight
 * through to the delegate.
 */
package com.drateria.sdk.defaultdata.securepreferences;

import android.content.SharedPreferences;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementation of <code>SharedPreferences</code> that transparently encrypts/decrypts the input/output using the {@link SecretKey} provided at runtime.
 *
 * Requires API version 19 (Build.VERSION_CODE.KITKAT) or higher, as it uses AES/GCM encryption.
 *
 * <pre>
 * Used by:
 * - any Android version starting from 4.4 (API 19) on a standard KeyStore.
 * - any Android version starting from 6.0 (API 23) on a hardware backed KeyStore.
 * </pre>
 *
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
public class SecurePreferences implements SharedPreferences {

    /**
     * GCM authenticates as well as encrypts, so a record that was altered, or read with another
     * key, fails in doFinal with an exception instead of decrypting to garbage.
     */
    private static final String AES_TRANSFORMATION_MODE = "AES/GCM/NoPadding";

    /**
     * 12 random IV bytes, generated anew for every encryption.
     */
    private static final int IV_SIZE = 12;

    /**
     * Tag length is given in bits, so each ciphertext carries a 16-byte tag at its end.
     */
    private static final int AUTHENTICATION_TAG_LENGTH = 128;

    /**
     * Since we use the API KitKat as the minimum API, Base64.URL_SAFE is not required.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /**
     * Batch size = 8KB
     */
    private static final int BATCH_SIZE = 8192;

    /**
     * Underlying preferences, mapping hashed keys to Base64 records.
     */
    private final SharedPreferences mDelegate;
    private final SecretKey mSecretKey;

    public SecurePreferences(SharedPreferences delegate, SecretKey secretKey) {
        mDelegate = delegate;
        mSecretKey = secretKey;
    }

    @Override
    @Nullable
    public String getString(String key, @Nullable String defValue) {
        final String decrypted = getDecrypted(key);
        return decrypted != null ? decrypted : defValue;
    }

    @Override
    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        // A set is stored as separately encrypted members under the hashed key. One member that
        // fails to decrypt makes the whole read throw.
        final Set<String> encryptedValues = mDelegate.getStringSet(hashPreferenceKey(key), null);
        if (encryptedValues == null) {
            return defValues;
        }
        final Set<String> decryptedValues = new HashSet<>(encryptedValues.size());
        for (String encryptedValue : encryptedValues) {
            try {
                decryptedValues.add(decrypt(encryptedValue));
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("Decryption failed for key=" + key, e);
            }
        }
        return decryptedValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        final String decrypted = getDecrypted(key);
        // Numbers are stored as decimal strings; a stored value that is not a valid int throws
        // NumberFormatException here.
        return decrypted != null ? Integer.parseInt(decrypted) : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        final String decrypted = getDecrypted(key);
        return decrypted != null ? Long.parseLong(decrypted) : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        final String decrypted = getDecrypted(key);
        return decrypted != null ? Float.parseFloat(decrypted) : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        final String decrypted = getDecrypted(key);
        return decrypted != null ? Boolean.parseBoolean(decrypted) : defValue;
    }

    @Override
    public boolean contains(String key) {
        // Checks only that the hashed key exists; the value is not decrypted.
        return mDelegate.contains(hashPreferenceKey(key));
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new SecureEditor(mDelegate.edit());
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the delegate's raw map, so its keys are Base64 SHA-256 hashes and its values are
        // encrypted records.
        return mDelegate.getAll();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mDelegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mDelegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @NonNull
    private String decrypt(@NonNull String input) throws GeneralSecurityException, IOException {
        // Record layout after Base64 decoding is a 4-byte big-endian IV length, the IV, then the
        // ciphertext with the GCM tag at its end. A 5-byte value with a 12-byte IV makes a record
        // of 4 + 12 + 5 + 16 = 37 bytes.
        final ByteBuffer cipherMessageBuffer = ByteBuffer.wrap(Base64.decode(input.getBytes(), BASE64_FLAGS));
        final int ivLen = cipherMessageBuffer.getInt();
        final byte[] iv = new byte[ivLen];
        cipherMessageBuffer.get(iv);
        final byte[] cipherText = new byte[cipherMessageBuffer.remaining()];
        cipherMessageBuffer.get(cipherText);

        final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION_MODE);
        cipher.init(Cipher.DECRYPT_MODE, mSecretKey, getAlgorithmParameterSpec(iv));

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                cipher.getOutputSize(cipherText.length));
        // Ciphertext is fed to the cipher in 8 KB chunks. update may hold back output and return
        // null, which is why the result is checked. doFinal emits the rest and verifies the tag.
        for(int startOffset = 0; startOffset < cipherText.length; startOffset += BATCH_SIZE) {
            final int chunkSize = Math.min(BATCH_SIZE, cipherText.length - startOffset);
            final byte[] decryptedBytes = cipher.update(cipherText, startOffset, chunkSize);
            if (decryptedBytes != null) {
                outputStream.write(decryptedBytes);
            }
        }
        final byte[] decryptedBytesEnd = cipher.doFinal();
        if(decryptedBytesEnd != null) {
            outputStream.write(decryptedBytesEnd);
        }
        // Bytes are turned back into text with the platform default charset, the same one encrypt
        // uses via getBytes.
        return outputStream.toString();
    }

    @Nullable
    private String getDecrypted(@NonNull String key) {
        // A missing key gives null, so callers fall back to their default. A failed decryption is
        // rethrown as IllegalStateException rather than treated as missing.
        final String encryptedValue = mDelegate.getString(hashPreferenceKey(key), null);
        try {
            return encryptedValue != null ? decrypt(encryptedValue) : null;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Decryption failed for key=" + key, e);
        }
    }

    @NonNull
    private String hashPreferenceKey(@NonNull String key) {
        try {
            // Hashing is deterministic, so the same key always maps to the same stored name. For
            // example, the 32-byte digest becomes a 44-character padded Base64 string.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            return Base64.encodeToString(digest.digest(), BASE64_FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Key hashing failed for key=" + key, e);
        }
    }

    private AlgorithmParameterSpec getAlgorithmParameterSpec(byte[] iv) {
        // Above KitKat, a GCMParameterSpec also sets the 128-bit tag length. On KitKat itself, an
        // IvParameterSpec carrying only the IV is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return new GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv);
        } else {
            return new IvParameterSpec(iv);
        }
    }

    /**
     * Editor that encrypts values on put and hashes keys on put and remove. Changes are staged on
     * the delegate editor and reach storage only through commit or apply.
     */
    private class SecureEditor implements SharedPreferences.Editor {

        private final SharedPreferences.Editor mDelegate;

        SecureEditor(SharedPreferences.Editor delegate) {
            mDelegate = delegate;
        }

        @Override
        public SharedPreferences.Editor putString(String key, @Nullable String value) {
            return putEncrypted(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values) {
            if (values == null) {
                // A null set is passed through under the hashed key without encryption.
                mDelegate.putStringSet(hashPreferenceKey(key), null);
                return this;
            }
            final Set<String> encryptedValues = new HashSet<>(values.size());
            for (String value : values) {
                try {
                    encryptedValues.add(encrypt(value));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Encryption failed", e);
                }
            }
            mDelegate.putStringSet(hashPreferenceKey(key), encryptedValues);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return putEncrypted(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            mDelegate.remove(hashPreferenceKey(key));
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Clears the whole delegate file, not only entries written through this class.
            mDelegate.clear();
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
            // A fresh random IV per call means the same plaintext produces a different record each
            // time.
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, getAlgorithmParameterSpec(generateIv()));

            final byte[] inputBytes = input.getBytes();
            // The buffer is sized for the whole record: 4 bytes of IV length, the IV, and
            // getOutputSize for the plaintext plus the tag. getIV returns the IV just supplied to
            // init.
            final ByteBuffer cipherMessage = ByteBuffer
                    .allocate(4 + cipher.getIV().length + cipher.getOutputSize(inputBytes.length))
                    .putInt(cipher.getIV().length)
                    .put(cipher.getIV());

            for(int startOffset = 0; startOffset < inputBytes.length; startOffset += BATCH_SIZE) {
                final int chunkSize = Math.min(BATCH_SIZE, inputBytes.length - startOffset);
                final byte[] encryptedBytes = cipher.update(inputBytes, startOffset, chunkSize);
                if (encryptedBytes != null) {
                    cipherMessage.put(encryptedBytes);
                }
            }

            final byte[] encryptedBytesEnd = cipher.doFinal();
            if(encryptedBytesEnd != null) {
                cipherMessage.put(encryptedBytesEnd);
            }

            // Encoded without line breaks, so the record is a single-line string.
            return new String(Base64.encode(cipherMessage.array(), BASE64_FLAGS));
        }

        /**
         * Synchronized on the editor. A null value is stored as null under the hashed key, which
         * SharedPreferences treats like remove.
         */
        private synchronized SharedPreferences.Editor putEncrypted(@NonNull String key, @Nullable String value) {
            String encryptedValue = null;
            if (value != null) {
                try {
                    encryptedValue = encrypt(value);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Encryption failed for key=" + key, e);
                }
            }
            mDelegate.putString(hashPreferenceKey(key), encryptedValue);
            return this;
        }

        @NonNull
        private byte[] generateIv() {
            final byte[] iv = new byte[IV_SIZE];
            // A new SecureRandom fills the IV on each call.
            new SecureRandom().nextBytes(iv);
            return iv;
        }
    }
}
