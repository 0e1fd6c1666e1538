/*
 * Keeps one key-value store per identifier for the whole process, creating each SecureKVStore on
 * first open and returning that same instance afterwards. init must run before any store is opened
 * because openStorage passes the saved context to every new store. init then writes the marker
 * value "true" to the default store, commits it asynchronously, and reads it back, logging once
 * the entry is present and non-empty.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.core.data.persistence.IKVStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataStorage {
    /**
     * Set only by init; a store created before init gets a null context and throws
     * InvalidParameterException on first access.
     */
    private static Context context;
    private static final String DEFAULT_STORAGE = "defaultStorage";
    private static final String LOG_TAG = DataStorage.class.getName();

    /**
     * The synchronized map lets the unlocked containsKey and get calls run safely while another
     * thread puts a new store.
     */
    private static Map<String, SecureKVStore> storeMap = Collections.synchronizedMap(new HashMap<String, SecureKVStore>());

    public static void init(Context context) {
        DataStorage.context = context;
        IKVStore persistence = openStorage(DEFAULT_STORAGE);
        if (persistence != null) {
            persistence.update(DEFAULT_STORAGE, String.valueOf(true).getBytes());
            persistence.commit(true);
        }
        if (persistence != null && persistence.contains(DEFAULT_STORAGE)) {
            final byte[] bytes = persistence.read(DEFAULT_STORAGE);
            if (bytes != null && bytes.length > 0) {
                Log.d(LOG_TAG, "Initialized");
            }
        }
    }

    public static IKVStore getDefaultStorage() {
        return openStorage(DEFAULT_STORAGE);
    }

    /**
     * Repeating containsKey inside the class lock stops two threads that both missed the cache
     * from each building a store for the same identifier.
     */
    public static IKVStore openStorage(String storageIdentifier) {
        IKVStore ret = null;
        if (storeMap.containsKey(storageIdentifier)) {
            ret = storeMap.get(storageIdentifier);
        } else {
            // need double locking
            synchronized (DataStorage.class) {
                if (!storeMap.containsKey(storageIdentifier)) {
                    storeMap.put(storageIdentifier, new SecureKVStore(context, storageIdentifier));
                }
            }
            ret = storeMap.get(storageIdentifier);
        }
        return ret;
    }
}
