/*
 * Contract for a pluggable module that reports an id and version, accepts a license string, and
 * initializes against the application Context.
 */
package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.exception.SDKInitializationException;

public interface IVeridiumSDKModuleInitializer {

    String getId();

    void initializeModule(Context appContext) throws SDKInitializationException;

    void setLicense(String license);

    String getVersion();

}
