/*
 * Initializes the native FourF library once per process and keeps the result. The first
 * safeStaticLoading call runs init with the application context and the license. Later calls, and
 * getInstance, return that same instance.
 */
package com.drateria.sdk.fourf;

import android.content.Context;
import android.util.Log;

/**
 * Singleton class for FourFLoader
 */

public class FourFLoader {
    private static final String LOG_TAG = FourFLoader.class.getName();
    private static volatile FourFLoader sInstance;

    /**
     * Static, so the status from the single construction is shared by every holder of the
     * instance.
     */
    private static volatile FourFIntegrationWrapper.InitResult initResult;


    private FourFLoader(Context context, String license) {
        initResult = FourFIntegrationWrapper.init(license, context);
        if (initResult == FourFIntegrationWrapper.InitResult.SuccessWithGrace) {
            Log.i(LOG_TAG, "FourF Init with grace period");
        } else if (initResult == FourFIntegrationWrapper.InitResult.Success || initResult == FourFIntegrationWrapper.InitResult.SuccessAlreadyInitted) {
            Log.d(LOG_TAG, "FourF Successful init");
        } else {
            // Any other result, such as FailLicenceExpired (-4), aborts construction, so sInstance
            // stays null and a later call tries init again.
            throw new Error("FourF Failed to init. Code:" + initResult.getCode());
        }
    }

    public static FourFLoader safeStaticLoading(Context context, String licence) {
        if (sInstance == null) {
            synchronized (FourFLoader.class) {
                // Rechecked under the lock so that two threads racing past the first check create
                // only one instance.
                if (sInstance == null) {
                    sInstance = new FourFLoader(context.getApplicationContext(), licence);
                }
            }
        }
        return sInstance;
    }

    public FourFIntegrationWrapper.InitResult getFourFLicenseStatus() {
        if (sInstance != null) {
            return initResult;
        }
        throw new Error("Must initialize FourF first");
    }


    public static FourFLoader getInstance() {
        return sInstance;
    }

}
