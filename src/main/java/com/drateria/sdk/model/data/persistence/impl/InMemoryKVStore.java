/*
 * Implements IKVStore on a ConcurrentHashMap that lives only in memory, so commit has nothing to
 * write and purge empties everything. ConcurrentHashMap rejects nulls, so create and read throw
 * NullPointerException for a null key, and create also throws for a null element, while delete
 * skips null keys.
 */
package com.drateria.sdk.model.data.persistence.impl;

import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryKVStore implements IKVStore {

    private ConcurrentHashMap<String, byte[]> mCache = new ConcurrentHashMap<String, byte[]>();

    @Override
    public boolean contains(String key) {
        return mCache.containsKey(key);
    }

    @Override
    public void create(String key, byte[] element) {
        mCache.put(key, element);
    }

    @Override
    public byte[] read(String key) {
        if (mCache.containsKey(key)) {
            return mCache.get(key);
        }
        return null;
    }

    @Override
    public void update(String key, byte[] updated) {
        // Delete and create are two separate steps, so a concurrent reader may briefly find the
        // key absent.
        delete(key);
        create(key, updated);
    }

    @Override
    public void delete(String... keys) {
        for (String key : keys) {
            if (key != null) {
                mCache.remove(key);
            }
        }
    }

    @Override
    public void commit(boolean reload) {
    }

    @Override
    public void purge() {
        mCache.clear();
    }

    @Override
    public Iterator<String> allIds() {
        // Iterates the live key set: it is weakly consistent under concurrent changes, and its
        // remove deletes the entry from the store.
        return mCache.keySet().iterator();
    }

}
