/*
 * Implements the key-value store on a ConcurrentHashMap held only in memory, so commit has nothing
 * to write and entries last only as long as the object.
 */
package com.drateria.sdk.core.data.persistence.impl;

import com.drateria.sdk.core.data.persistence.IKVStore;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryKVStore implements IKVStore {

    /**
     * Every entry lives here; the concurrent map lets several threads read and write without
     * outside locking.
     */
    private ConcurrentHashMap<String, byte[]> mCache;

    public InMemoryKVStore(){
        mCache = new ConcurrentHashMap<>();
    }

    @Override
    public boolean contains(String id) {
        return mCache.containsKey(id);
    }

    @Override
    public void create(String id, byte[] entry) {
        mCache.put(id, entry);
    }

    @Override
    public byte[] read(String id) {
        if (mCache.containsKey(id))
            return mCache.get(id);
        return null;
    }

    @Override
    public void update(String id, byte[] entry) {
        // Done as delete then create; for a single caller this matches a put that replaces the
        // entry.
        delete(id);
        create(id, entry);
    }

    @Override
    public void delete(String id) {
        if (mCache.containsKey(id))
            mCache.remove(id);
    }

    @Override
    public void commit(boolean async) {

    }

    @Override
    public void purge() {
        mCache.clear();
    }

    @Override
    public Iterator<String> allIds() {
        // resolves to AbstractMap.keySet() rather than the KeySetView overload
        return ((AbstractMap<String, byte[]>) mCache).keySet().iterator();
    }
}
