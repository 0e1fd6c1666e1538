/*
 * Initialises the native 4F engine once per process. safeStaticLoading creates the single instance
 * under double-checked locking. The private constructor resolves a resource directory, calls the
 * native init in torch capture mode with the licence, and records the result statically. A failed
 * init throws Error and leaves sInstance null, so a later call retries.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.fourfexport.FourFExportInterface;
import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;

import java.io.File;

/**
 * Class to handle 4f-export licensing
 *
 */

public class FourFLoader {
    /**
     * volatile lets the unlocked check in safeStaticLoading see only a fully constructed instance
     * written by another thread.
     */
    private static volatile FourFLoader sInstance;
    /**
     * Set before the success check, so it holds the last result even after a failed attempt.
     */
    private static volatile FourFExportInterface.InitResult initResult;



    private static final String LOG_TAG = FourFLoader.class.getName();

    /** private constructor denied access by ctor()
     * @param context base of loader instance.
     **/
    private FourFLoader(final Context context, final String licence) {
        String resourcePath;
        try {
            // getExternalFilesDir returns null when shared storage is unavailable. The resulting
            // exception becomes an Error, which the module initializer rewraps.
            resourcePath = context.getExternalFilesDir(null).getAbsolutePath()+ File.separator;
            Log.i(LOG_TAG, "set resource path to " +resourcePath);
        }catch(Exception e){
            throw new Error("4F Export Failed to create a resource folder.");
        }

        int code = FourFIntegrationWrapper.init(context, FourFExportInterface.CaptureMode.MODE_TORCH.getCode(),resourcePath, licence);
        initResult = FourFExportInterface.InitResult.resolve(code);

        // SUCCESS_WITH_GRACE, SUCCESS and SUCCESS_ALREADY_INITTED are accepted; every other result
        // throws Error carrying its code.
        if (initResult == FourFExportInterface.InitResult.SUCCESS_WITH_GRACE) {
            Log.i(LOG_TAG, "4FID Successful init with grace period");
        } else if ( initResult == FourFExportInterface.InitResult.SUCCESS || initResult == FourFExportInterface.InitResult.SUCCESS_ALREADY_INITTED) {
            Log.i(LOG_TAG, "4FID Successful init");
        } else {
            throw new Error("4FID Failed to init. Code:"+initResult.getCode());
        }
    }

    /**
     * Singleton INIT
     * Instantiation point
     * @param context base of loader instance.
     * @param licence 4F Export license
     * @return initialised FourFloader
     */
    public static FourFLoader safeStaticLoading(Context context, final String licence) {
        if(sInstance == null) {
            synchronized(FourFLoader.class) {
                if(sInstance == null) {

                    // Passing the application context keeps the process-wide instance from holding
                    // a shorter-lived context.
                    sInstance = new FourFLoader(context.getApplicationContext(), licence);
                }
            }
        }
        return sInstance;
    }

    /**
     * Validate state got from initialization
     * @Error uninitialised object invocation
     * @return FourFExportInterface.InitResult
     */
    public FourFExportInterface.InitResult getFourFLicenseStatus(){
        // Returns the stored result only once an instance exists; before that it throws Error.
        if(sInstance != null) {
            return initResult;
        }else {
            throw new Error(("Must initialize 4F Export first"));
        }
    }

    public static FourFLoader getInstance(){
        return sInstance;
    }
}
