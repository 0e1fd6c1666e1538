/*
 * Persists licensing data in a key-value store as byte arrays under four fixed keys. The format
 * version is stored as a 4-byte int, the device certificate and SDK license as strings, and the
 * biometric licenses as a Gson JSON map. Each getter checks contains before reading, so an absent
 * key yields a default, and clear deletes all four keys in one call.
 */
package com.drateria.sdk.internal.licensing.domain.persistence;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.model.data.persistence.IKVStore;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public class LicensingStorage {

    private static final int VERSION = 1;

    private static final String KEY_VERSION = "key_version";
    private static final String KEY_DEVICE_CERTIFICATE = "key_device_certificate";
    private static final String KEY_SDK_LICENSE = "key_sdk_license";
    private static final String KEY_BIOMETRIC_LICENSES = "key_biometric_licenses";

    private final IKVStore mKVStore;
    private final Gson mGson;

    public LicensingStorage(IKVStore kvStore, Gson gson) {
        mKVStore = kvStore;
        mGson = gson;
    }

    public int getVersion() {
        if (!mKVStore.contains(KEY_VERSION)) {
            // A store with no saved version is treated as already at the current VERSION, 1.
            return VERSION;
        }
        // Decodes the first four bytes as a big-endian int, the inverse of putVersion;
        // putVersion(1) stores 00 00 00 01.
        return ByteBuffer.wrap(mKVStore.read(KEY_VERSION)).getInt();
    }

    public void putVersion(int version) {
        mKVStore.update(KEY_VERSION, ByteBuffer.allocate(4).putInt(version).array());
    }

    public void putCertificate(String certificate64) {
        // getBytes here and new String in getCertificate both use the platform default charset, so
        // a value read back on the same platform equals what was written.
        mKVStore.update(KEY_DEVICE_CERTIFICATE, certificate64.getBytes());
    }

    public String getCertificate() {
        if (!mKVStore.contains(KEY_DEVICE_CERTIFICATE)) {
            return null;
        }
        return new String(mKVStore.read(KEY_DEVICE_CERTIFICATE));
    }

    public void removeCertificate() {
        mKVStore.delete(KEY_DEVICE_CERTIFICATE);
    }

    public String getSdkLicense() {
        if (!mKVStore.contains(KEY_SDK_LICENSE)) {
            return null;
        }
        return new String(mKVStore.read(KEY_SDK_LICENSE));
    }

    public void putSdkLicense(@NonNull String sdkLicense) {
        mKVStore.update(KEY_SDK_LICENSE, sdkLicense.getBytes());
    }

    public void removeSdkLicense() {
        mKVStore.delete(KEY_SDK_LICENSE);
    }

    public Map<String, BiometricLicense> getBiometricLicenses() {
        if (!mKVStore.contains(KEY_BIOMETRIC_LICENSES)) {
            // Collections.emptyMap is immutable, so callers must not add to the result directly.
            return Collections.emptyMap();
        }
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
        // BiometricLicense values rather than generic objects.
        return mGson.fromJson(new String(mKVStore.read(KEY_BIOMETRIC_LICENSES)), new TypeToken<Map<String, BiometricLicense>>() {
        }.getType());
    }

    public void putBiometricLicenses(Map<String, BiometricLicense> licenses) {
        mKVStore.update(KEY_BIOMETRIC_LICENSES, mGson.toJson(licenses).getBytes());
    }

    public void removeBiometricLicenses() {
        mKVStore.delete(KEY_BIOMETRIC_LICENSES);
    }

    public void clear() {
        mKVStore.delete(KEY_VERSION, KEY_DEVICE_CERTIFICATE, KEY_SDK_LICENSE, KEY_BIOMETRIC_LICENSES);
    }
}
