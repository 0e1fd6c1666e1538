package com.drateria.sdk;

/**
 * Creates the model of an SDK instance, one per instance tag.
 */
public interface IVeridiumSDKModelFactory {

    IVeridiumSDKModel createModel(String uidTag);
}
