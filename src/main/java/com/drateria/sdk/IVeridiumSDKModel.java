package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.data.persistence.IKVStore;

/**
 * The SDK model: the licence and configuration of {@link com.drateria.sdk.model.IVeridiumSDKModel},
 * plus the instance tag, the application context and the stores it opens.
 */
public interface IVeridiumSDKModel extends com.drateria.sdk.model.IVeridiumSDKModel {

    String getTag();

    Context getContext();

    IKVStore.Factory getStoreFactory();

    IKVStore openPersistence(String storeName);
}
