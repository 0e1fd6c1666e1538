package com.drateria.sdk.defaultdata;

import android.content.Context;

import com.drateria.sdk.IVeridiumModuleInitializer;

/**
 * Module hook that passes the context to DataStorage.init so default storage is ready.
 */
public class VeridiumDataInitializer implements IVeridiumModuleInitializer {
    @Override
    public void initializeModule(Context context) {
        DataStorage.init(context);
    }
}
