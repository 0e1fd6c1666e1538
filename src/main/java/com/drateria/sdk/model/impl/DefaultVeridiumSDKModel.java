/*
 * Reads SDK settings from the application's manifest meta-data, which is loaded once at
 * construction into a Bundle that is never null. The license comes straight from that Bundle. The
 * configuration is an instance of a class named there, built by reflection, or a
 * ManifestConfiguration when that fails.
 */
package com.drateria.sdk.model.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drateria.sdk.model.IConfiguration;
import com.drateria.sdk.model.IVeridiumSDKModel;

public class DefaultVeridiumSDKModel implements IVeridiumSDKModel {

    private static final String META_DATA_LICENCE_PARAM = "com.drateria.sdk.LICENSE";
    private static final String META_DATA_CONFIG_PARAM = "com.drateria.sdk.CONFIG";
    private final Bundle appMetaData;
    private Context mContext;

    public DefaultVeridiumSDKModel(final Context appContext) {
        // Keeps the application context, so a passed activity is not retained.
        this.mContext = appContext.getApplicationContext();
        this.appMetaData = getAppMetaData();
    }

    @Override
    public String getLicense() {
        return appMetaData.getString(META_DATA_LICENCE_PARAM, "");
    }

    @Override
    public IConfiguration getConfiguration() {
        try {
            final String configClass = appMetaData.getString(META_DATA_CONFIG_PARAM, "");
            // An empty or unknown name, a class without a public no-arg constructor, or one not
            // implementing IConfiguration all throw and fall back.
            return (IConfiguration) Class.forName(configClass).newInstance();
        } catch (Exception e) {
            // No usable configuration class declared: fall back to the manifest
            return new ManifestConfiguration(mContext);
        }

    }

    private Bundle getAppMetaData() {
        ApplicationInfo ai = null;
        try {
            ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }
}
