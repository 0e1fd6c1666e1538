/*
 * Keeps one template set as a single serialized blob in a key-value store, under the given key
 * prefixed with "enrollment_". store flattens the arrays with BytesHelper and commits, restore
 * reverses this, and isEnrolled and clear test or drop that one entry.
 */
package com.drateria.sdk.core.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.core.data.persistence.IKVStore;
import com.drateria.sdk.core.help.BytesHelper;

import java.io.IOException;
import java.security.InvalidParameterException;

public class BytesTemplatesStorage implements ITemplatesStorage {

    private static final String PREFIX_ENROLLMENT = "enrollment_";
    private String storeKey;

    private final IKVStore store;

    public BytesTemplatesStorage(String key, IKVStore store){
        this.storeKey = PREFIX_ENROLLMENT + key;
        this.store = store;
    }

    /**
     * Only redirects later calls to another entry; data stored under the old key stays where it
     * is.
     */
    public void updateKey(String key){
        this.storeKey = PREFIX_ENROLLMENT + key;
    }

    @Override
    public boolean isEnrolled() {
        return store.contains(storeKey);
    }

    @Override
    public void store(byte[][] templateData) throws IOException {
        if (templateData == null) throw new InvalidParameterException("templateData is null!");
        byte[] byteTemplate = BytesHelper.serialize(templateData);
        // The store interface separates create from update, so an existing entry is checked for
        // first.
        if (store.contains(storeKey))
            store.update(storeKey, byteTemplate);
        else
            store.create(storeKey, byteTemplate);

        store.commit(false);
    }

    @Override
    public byte[][] restore() throws IOException {
        byte[][] result = null;
        // Without an entry the result stays null rather than an exception being thrown.
        if (store.contains(storeKey))
            result = BytesHelper.deserialize(store.read(storeKey));
        return result;
    }

    @Override
    public void clear() throws IOException {
        if (store.contains(storeKey)) {
            store.delete(storeKey);
        }
    }


}
