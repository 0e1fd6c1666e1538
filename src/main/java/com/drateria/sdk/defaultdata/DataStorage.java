/*
 * Process-wide registry that lazily creates one SecureKVStore per file name and caches it in a
 * concurrent map, so every caller asking for the same name shares one instance. init must run
 * first, because it stores the context that each newly created store is built with. It then opens
 * the default store, writes a marker entry, and reads it back as a check.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStorage {

    private static final String DEFAULT_STORAGE = "defaultStorage";
    private static final String LOG_TAG = DataStorage.class.getName();

    private static Map<String, SecureKVStore> storeMap = new ConcurrentHashMap<>();
    private static Context context;

    public static void init(Context context) {
        DataStorage.context = context;

        IKVStore persistence = openStorage(DEFAULT_STORAGE);
        if(persistence!=null) {
            // Only the value written here is checked afterwards; since update uses apply, the read
            // below sees it from memory even before it reaches disk.
            persistence.update(DEFAULT_STORAGE, String.valueOf(true).getBytes());
            persistence.commit(true);
        }
        if(persistence!=null && persistence.contains(DEFAULT_STORAGE)) {
            byte[] result = persistence.read(DEFAULT_STORAGE);
            if(result!=null && result.length>0){
                //it works
                Log.d(LOG_TAG, "Initialized");
            }
        }
    }

    public static IKVStore getDefaultStorage() {
        return openStorage(DEFAULT_STORAGE);
    }

    public static IKVStore openStorage(String fileName) {
        IKVStore ret;
        if (storeMap.containsKey(fileName)) {
            ret = storeMap.get(fileName);
        } else {
            // Double-checked creation. The first containsKey skips the lock once a store is
            // cached. The second check under the lock keeps two threads from each building a store
            // for the same name.
            synchronized (DataStorage.class) {
                if (!storeMap.containsKey(fileName)) {
                    storeMap.put(fileName, new SecureKVStore(context, fileName));
                }
            }
            ret = storeMap.get(fileName);
        }
        return ret;
    }

}
