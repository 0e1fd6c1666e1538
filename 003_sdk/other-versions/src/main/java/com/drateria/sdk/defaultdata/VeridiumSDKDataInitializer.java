/*
 * Module initializer registered under the id "VSDK-DATA". It ignores any license it is given, and
 * on initialization passes the context to DataStorage so the default store is set up.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;

public class VeridiumSDKDataInitializer implements IVeridiumSDKModuleInitializer {

    @Override
    public void setLicense(String base64EncodedLicense) {
        //not used...
    }

    @Override
    public String getId() {
        return "VSDK-DATA";
    }

    @Override
    public void initializeModule(Context context) {
        DataStorage.init(context);
    }
}
