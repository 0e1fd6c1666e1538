/*
 * Process-wide singleton that initialises the native 4F engine once. It resolves a resource folder
 * under the app's external files directory, starts analytics, calls the native init in torch
 * capture mode with the licence, checks the result and registers the platform logger. Instances
 * are created only through safeStaticLoading, and getInstance returns null until that succeeds.
 * Any failure throws an Error from the constructor, so sInstance stays null and a later call tries
 * again.
 */
package com.drateria.sdk.fourfintegration;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.fourf.FourFInterface;

import java.io.File;

public class FourFLoader {
    private static final String LOG_TAG = FourFLoader.class.getName();
    /**
     * Volatile so the double-checked locking in safeStaticLoading publishes a fully constructed
     * instance to other threads.
     */
    private static volatile FourFLoader sInstance;

    private static volatile FourFInterface.InitResult initResult;

    public static FourFLoader getInstance() {
        return sInstance;
    }

    private FourFLoader(Context ctx, String licence) {

        String resourceFolder;
        try {
            // If getExternalFilesDir returns null, the resulting exception is caught and turned
            // into an Error.
            resourceFolder = ctx.getExternalFilesDir(null).getAbsolutePath() + File.separator;
            Log.i(LOG_TAG, "set resource path to " + resourceFolder);
        } catch (Exception e) {
            throw new Error("4F Failed to create a resource folder.");
        }

        // initialise analytics
        Analytics.init(ctx);

        final int returnCode = FourFIntegrationWrapper.init(ctx,
                FourFInterface.CaptureMode.MODE_TORCH.getCode(),
                resourceFolder,
                licence);

        initResult = FourFInterface.InitResult.resolve(returnCode);

        // Only SUCCESS, SUCCESS_ALREADY_INITTED and SUCCESS_WITH_GRACE continue; any other
        // resolved code throws, with initResult already holding it.
        if (initResult == FourFInterface.InitResult.SUCCESS_WITH_GRACE) {
            Log.i(LOG_TAG, "4FID Successful init with grace period");
        } else if (initResult == FourFInterface.InitResult.SUCCESS
                || initResult == FourFInterface.InitResult.SUCCESS_ALREADY_INITTED) {

            Log.i(LOG_TAG, "4FID Successful init");
        } else {
            throw new Error("4FID Failed to init. Code:" + initResult.getCode());
        }

        // register the native platform logger
        FourFIntegrationWrapper.registerPlatformLogger();
    }

    public static FourFLoader safeStaticLoading(Context ctx, String licence) {
        // The unlocked check skips synchronization once loaded, and the second check stops two
        // racing threads from both constructing. After the first success, later contexts and
        // licences are ignored.
        if (sInstance == null) {
            synchronized (FourFLoader.class) {
                if (sInstance == null) {
                    // here we supply the application context
                    sInstance = new FourFLoader(ctx.getApplicationContext(),licence);
                }
            }
        }
        return sInstance;
    }
}
