/*
 * Contract for a string-keyed store of byte arrays with create, read, update, delete, commit,
 * purge and key iteration. Its Factory builds a store for a given uid.
 */
package com.drateria.sdk.model.data.persistence;

import java.util.Iterator;

public interface IKVStore {

    boolean contains(String key);
    void create(String key, byte[] element);
    byte[] read(String key);
    void update(String key, byte[] updated);
    void delete(String... keys);
    void commit(boolean reload);
    void purge();
    Iterator<String> allIds();

    interface Factory {
        IKVStore createPersistence(String uid);
    }
}
