/*
 * Creates SDK models per instance identifier, each built from the application context captured at
 * construction and its own new in-memory key-value store factory.
 */
package com.drateria.sdk.activities;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.model.ManifestVeridiumSDKModel;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStoreFactory;

public final class DefaultVeridiumSDKModelFactory implements IVeridiumSDKModelFactory {

    private final Context appContext;


    public DefaultVeridiumSDKModelFactory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
        // Keeps the application context rather than the given one, so an activity context passed
        // in is not retained.
        this.appContext = context.getApplicationContext();
    }


    @Override
    public ManifestVeridiumSDKModel createModel(String instanceUID) {

        // A new store factory is made on every call, so models never share one.
        return new ManifestVeridiumSDKModel(instanceUID, appContext, new InMemoryKVStoreFactory());

    }

}
