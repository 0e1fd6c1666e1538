/*
 * Reads the 4F licence string from the app's manifest meta-data and loads the native 4F engine
 * once through FourFLoader with it. It then logs how long loading took and calls
 * BiometricsOrderHelper.next with the tag "4F".
 */
package com.drateria.sdk.fourf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.drateria.sdk.BiometricsOrderHelper;
import com.drateria.sdk.IVeridiumModuleInitializer;
import com.drateria.sdk.fourfintegration.FourFLoader;

public class VeridiumFourFInitializer implements IVeridiumModuleInitializer {

    private static final String LOG_TAG = VeridiumFourFInitializer.class.getSimpleName();
    private static final String META_DATA_FOURF_LICENCE_PARAM = "com.drateria.sdk.fourf.LICENSE";

    private String licence = "";

    public void initializeModule(Context context) {
        long startTimer = System.nanoTime();
        // Lookups use the application context, so the package queried is the app itself whatever
        // context was passed in.
        Context applicationContext = context.getApplicationContext();

        try {
            PackageManager mgr = applicationContext.getPackageManager();
            ApplicationInfo ai = mgr.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Object meta = ai.metaData.getString(META_DATA_FOURF_LICENCE_PARAM, "");
            licence = (String) meta;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, and the emptiness check below then decides
            // whether to continue.
            e.printStackTrace();
        }
        // An Error rather than an Exception is thrown, so ordinary catch (Exception) blocks around
        // this call don't absorb a missing licence.
        if (TextUtils.isEmpty(licence)) {
            throw new Error("4F Licence is null or empty");
        }


        FourFLoader.safeStaticLoading(context, licence);

        long endTimer = System.nanoTime();
        // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 253,400,000 ns logs
        // 253ms.
        Log.d(LOG_TAG, "Native lib load time: " + ((endTimer - startTimer) / 1000000) + "ms");
        BiometricsOrderHelper.next("4F");
    }
}
