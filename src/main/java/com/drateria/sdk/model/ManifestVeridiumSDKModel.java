/*
 * Reads the SDK license string and a configuration class name from the application's manifest
 * meta-data. The meta-data Bundle is fetched through the PackageManager and cached in a static
 * field shared by all instances. getConfiguration instantiates the named class by reflection and
 * falls back to ManifestConfiguration when any step fails.
 */
package com.drateria.sdk.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.model.IConfiguration;
import com.drateria.sdk.model.biometrics.config.impl.ManifestConfiguration;
import com.drateria.sdk.model.data.persistence.IKVStore;

/**
 * Provides the IVeridiumSDK with configuration related meta information from the AndroidManifest.xml.
 */
@SuppressWarnings({"WeakerAccess"})
public class ManifestVeridiumSDKModel extends BaseVeridiumSDKModel {

    private static final String LOG_TAG = ManifestVeridiumSDKModel.class.getName();
    // Process-wide cache; it stays null when the lookup fails or the application declares no
    // meta-data, so later calls query the PackageManager again.
    private static Bundle sAppMetaData = null;

    public ManifestVeridiumSDKModel(String tag, Context applicationContext, IKVStore.Factory factory) {
        super(tag, applicationContext, factory);
    }

    private static Bundle getAppMetaData(final Context context) {
        if (sAppMetaData == null) {
            synchronized (ManifestVeridiumSDKModel.class) {
                try {
                    // GET_META_DATA is needed, otherwise ApplicationInfo.metaData is not filled
                    // in.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai != null) {
                        sAppMetaData = ai.metaData;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is only printed; the method then returns the cache, still
                    // null.
                    e.printStackTrace();
                }
            }
        }
        return sAppMetaData;
    }

    @Override
    public String getLicense() {
        Bundle metaData = ManifestVeridiumSDKModel.getAppMetaData(getContext());
        // No <meta-data> in the manifest means no license
        if (metaData == null) {
            return "";
        }
        // A missing key also yields an empty string, so callers never get null here.
        return metaData.getString("com.drateria.sdk.LICENSE", "");
    }

    @Override
    public IConfiguration getConfiguration() {
        try {
            IConfiguration configObj = null;
            // With no meta-data this call throws NullPointerException, which the catch turns into
            // the fallback; a missing key gives "", and Class.forName("") fails the same way.
            String configurationClassName = ManifestVeridiumSDKModel.getAppMetaData(getContext()).getString("com.drateria.sdk.CONFIG", "");
            Class<?> validatorClass = Class.forName(configurationClassName);
            // Needs an accessible no-argument constructor; a class that does not implement
            // IConfiguration fails the cast and also ends in the fallback.
            configObj = (IConfiguration) validatorClass.newInstance();
            return configObj;
        } catch (Exception ignored) {
            Log.w(LOG_TAG, "Did not find any IConfiguration class defined in AndroidManifest.xml; Defaulting to using ManifestConfiguration", ignored);
            return new ManifestConfiguration(getContext());
        }
    }
}
