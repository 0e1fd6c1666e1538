/*
 * Factory that builds a new, uncached SecureKVStore for each requested type name. It holds the
 * application context rather than the context passed in.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;

import com.drateria.sdk.model.data.persistence.IKVStore;

public class SecureKVStoreFactory implements IKVStore.Factory {

    private final Context appContext;

    public SecureKVStoreFactory(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public IKVStore createPersistence(String type) {
        return new SecureKVStore(appContext, type);
    }
}
