/*
 * Persists a set of templates as one serialized byte blob in a key-value store, under a key made
 * of a fixed prefix plus a suffix the caller gives; changeStoreKey switches which entry later
 * calls read and write.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.help.BytesHelper;

import java.io.IOException;
import java.security.InvalidParameterException;

public class BytesTemplatesStorage implements ITemplatesStorage {

    private final static String LOG_TAG = BytesTemplatesStorage.class.getName();
    private final static String PREFIX_ENROLLMENT = "enrollment_";

    private final IKVStore store;
    private String storeKey;

    public BytesTemplatesStorage(String storeKey, IKVStore storage) {
        // Example: storeKey user7 becomes enrollment_user7; changeStoreKey applies the same
        // prefix.
        this.storeKey = PREFIX_ENROLLMENT + storeKey;
        this.store = storage;
    }

    public void changeStoreKey(String magic) {
        this.storeKey = PREFIX_ENROLLMENT + magic;
    }

    @Override
    public boolean isEnrolled() {
        return this.store.contains(storeKey);
    }

    @Override
    public void store(byte[][] templateData) throws IOException {

        // Null input throws the unchecked InvalidParameterException, not IOException.
        if (null == templateData)
            throw new InvalidParameterException("templateData is null!");

        byte[] toBeStored = BytesHelper.serialize(templateData);

        // An existing entry is updated, otherwise one is created, and the store is committed after
        // either write.
        if (store.contains(storeKey)) {
            store.update(storeKey, toBeStored);
        } else {
            store.create(storeKey, toBeStored);
        }
        store.commit(false);

        Log.d(LOG_TAG, "Stored " + templateData.length + " enrollment templates under " + storeKey);
    }

    @Override
    public byte[][] restore() throws IOException {

        // Stays null when nothing is stored under the key, so callers get null rather than an
        // empty array.
        byte[][] ret = null;

        if (store.contains(storeKey)) {
            ret = BytesHelper.deserialize(store.read(storeKey));
            Log.d(LOG_TAG, "Restored " + ret.length + " enrollment templates from " + storeKey);
        } else {
            Log.w(LOG_TAG, "Didn't find any enrollment templates under " + storeKey);
        }

        return ret;
    }

    @Override
    public void clear() throws IOException {
        // Deleting only when the key is present makes clear a no-op for an absent key.
        if (store.contains(storeKey)) {
            store.delete(storeKey);
        }
    }
}
