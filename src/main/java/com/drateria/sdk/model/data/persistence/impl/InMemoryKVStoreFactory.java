/*
 * Each call returns a fresh, independent in-memory store, and the store name is ignored.
 */
package com.drateria.sdk.model.data.persistence.impl;

import com.drateria.sdk.model.data.persistence.IKVStore;

public class InMemoryKVStoreFactory implements IKVStore.Factory {
    @Override
    public IKVStore createPersistence(String storeName) {
        return new InMemoryKVStore();
    }
}
