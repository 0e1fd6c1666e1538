/*
 * When the module is initialized, the private static sModel field of VeridiumSDK is replaced
 * through reflection with the model returned by a subclass's createConfiguration.
 */
package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.IVeridiumSDKModel;

import java.lang.reflect.Field;

/**
 * Utility to override default configuration of VeridiumSDK
 */
public abstract class AbstractVeridiumSDKOverrideConfigInitialier implements IVeridiumModuleInitializer {

    @Override
    public void initializeModule(Context appContext) {
        try {
            Field sModelField = VeridiumSDK.class.getDeclaredField("sModel");
            sModelField.setAccessible(true);
            // The target is null because sModel is static.
            sModelField.set(null, createConfiguration());
            sModelField.setAccessible(false);
        } catch (Exception e) {
            // Any failure, including one thrown by createConfiguration, is only printed, and
            // sModel is then left unchanged.
            e.printStackTrace();
        }
    }

    protected abstract IVeridiumSDKModel createConfiguration();
}
