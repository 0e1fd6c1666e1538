/*
 * Gives each SDK model a tag, the application-wide Context and a per-instance cache of key-value
 * stores created by an injected factory. Store names are suffixed with a value derived from the
 * tag, so models with different tags open separate stores under the same requested name.
 */
package com.drateria.sdk.model;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Provides each IVeridiumSDK with a unique, persistence layer for lifetime persisted objects
 * under a specific tag.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseVeridiumSDKModel implements IVeridiumSDKModel {

    /**
     * Computed once in the constructor from the tag's hashCode; a null tag uses the hash of the
     * string "null" instead.
     */
    private final String dbSuffix;
    private final String tag;
    private final Context mContext;
    private final IKVStore.Factory storeFactory;
    /**
     * Per-instance cache keyed by the suffixed name, so repeated openPersistence calls with one
     * name return the same store object.
     */
    private final Map<String, IKVStore> storageMap = new ConcurrentHashMap<>();

    /**
     * Leaves both tag and factory null, so openPersistence on such a model throws
     * IllegalStateException.
     */
    protected BaseVeridiumSDKModel(Context appContext) {
        this(null, appContext, null);
    }

    protected BaseVeridiumSDKModel(String uniqueName, Context appContext) {
        this(uniqueName, appContext, null);
    }

    protected BaseVeridiumSDKModel(Context applicationContext, IKVStore.Factory factory) {
        this(null, applicationContext, factory);
    }

    protected BaseVeridiumSDKModel(String uniqueTag, Context applicationContext, IKVStore.Factory factory) {
        if (applicationContext == null) throw new IllegalArgumentException("appContext is null");
        tag = uniqueTag;
        // Only the application Context is kept, whatever kind of Context the caller passed in.
        mContext = applicationContext.getApplicationContext();
        this.storeFactory = factory;
        dbSuffix = "." + (uniqueTag != null ? uniqueTag.hashCode() : ("null".hashCode()));
    }

    @Override
    public final String getTag() {
        return tag;
    }

    @Override
    public final Context getContext() {
        return mContext;
    }

    @Override
    public final IKVStore.Factory getStoreFactory() {
        return storeFactory;
    }

    @Override
    public final IKVStore openPersistence(String storeName) {
        if (this.storeFactory == null)
            throw new IllegalStateException("storeFactory is null");
        // Example: storeName "keys" with tag "a" becomes "keys.97", because "a".hashCode() is 97.
        storeName = storeName + dbSuffix;
        // The lock is on the class, so check-and-create is serialized across all model instances
        // and createPersistence runs at most once per suffixed name in each instance.
        synchronized (BaseVeridiumSDKModel.class) {
            IKVStore store;
            if (!this.storageMap.containsKey(storeName)) {
                store = storeFactory.createPersistence(storeName);
                storageMap.put(storeName, store);
            } else {
                store = storageMap.get(storeName);
            }
            return store;
        }
    }
}
