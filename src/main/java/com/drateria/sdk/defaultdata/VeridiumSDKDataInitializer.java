/*
 * Registers the data module as "VSDK-DATA" and initializes DataStorage with the application
 * context; it reports no version and ignores the license.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;

public class VeridiumSDKDataInitializer implements IVeridiumSDKModuleInitializer {

    public String getId() {
        return "VSDK-DATA";
    }

    public String getVersion() {
        return null;
    }

    public void setLicense(String license) {
    }

    public void initializeModule(Context appContext) {
        DataStorage.init(appContext);
    }
}
