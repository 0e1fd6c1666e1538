/*
 * Finds biometric components by scanning the app's own activities in its manifest. Each activity
 * whose meta-data carries a component config string becomes a MetaBiometricComponent, paired with
 * an explicit Intent that launches it. The result is rebuilt on every call, in manifest order.
 */
package com.drateria.sdk.model.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.model.IConfiguration;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.List;

public class ManifestConfiguration implements IConfiguration {

    private static final String TAG = IConfiguration.class.getName();

    private final Context context;

    public ManifestConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public MetaBiometricComponent[] detectComponents() {

        List<MetaBiometricComponent> config = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                // Every activity declaring a component config in its meta-data is a biometric component
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    final Bundle metaData = activityInfo.metaData;
                    // Logs every activity at warning level, including those with no meta-data.
                    Log.w(TAG, activityInfo.name + " Meta " + metaData);
                    if (metaData != null) {
                        final String metaConfig = metaData.getString("com.drateria.sdk.component.config", null);
                        if (metaConfig != null) {
                            final Intent launchIntent = new Intent();
                            // An explicit component in this package makes the Intent target
                            // exactly that activity.
                            launchIntent.setComponent(new ComponentName(context, activityInfo.name));
                            final MetaBiometricComponent component = new MetaBiometricComponent(metaConfig, launchIntent);
                            config.add(component);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing own package is treated as unrecoverable: an Error rather than an
            // exception, so catch (Exception) blocks don't stop it.
            throw new Error("Failed to retrieve application info.");
        }
        // An empty result is an error, not an empty array, so callers always get at least one
        // component or an exception.
        if (config.size() == 0)
            throw new IllegalStateException("Detected ZERO Biometric Components!!!");
        return config.toArray(new MetaBiometricComponent[config.size()]);
    }
}
