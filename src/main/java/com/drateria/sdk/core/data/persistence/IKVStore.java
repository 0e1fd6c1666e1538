/*
 * Byte-array store keyed by string ids, with separate create and update, a commit step, a purge of
 * everything and iteration over ids.
 */
package com.drateria.sdk.core.data.persistence;

import java.util.Iterator;

public interface IKVStore {
    boolean contains(String id);

    void create(String id, byte[] entry);
    byte[] read(String id);
    void update(String id, byte[] entry);

    void delete(String id);

    void commit(boolean async);

    void purge();

    Iterator<String> allIds();
}
