/*
 * Builds the set of biometric components by scanning the activities declared in the application's
 * own package. Each activity carrying the component config meta-data entry becomes a
 * MetaBiometricComponent that holds the raw JSON string and an explicit Intent aimed at that
 * activity. Finding no such activity is treated as a configuration error.
 */
package com.drateria.sdk.model.biometrics.config.impl;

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

/**
 * Default configuration that uses the Application's AndroidManifest.xml
 * to retrieve biometric component configurations.
 */
public class ManifestConfiguration implements IConfiguration {
    private final static String LOG_TAG = IConfiguration.class.getName();
    private final Context context;

    public ManifestConfiguration(Context context) {
        this.context = context;
    }

    /**
     * Detects available {@link MetaBiometricComponent}s from the application manifest and returns them as an array.
     * @return available {@link MetaBiometricComponent}s.
     * @throws IllegalStateException if no biometric component is defined.
     */
    @Override
    public MetaBiometricComponent[] detectComponents() {
        List<MetaBiometricComponent> components = new ArrayList<>();
        try {
            // Both flags matter: GET_ACTIVITIES fills pi.activities and GET_META_DATA fills each
            // activity's metaData.
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (pi != null) {
                for (ActivityInfo ai : pi.activities) {
                    Bundle metaData = ai.metaData;
                    // Logs every scanned activity at warning level, including those whose
                    // meta-data prints as null.
                    Log.w(LOG_TAG, ai.name + " Meta " + metaData);
                    if (metaData != null) {
                        // Activities without this key are skipped; the JSON is passed on without
                        // being parsed here.
                        String configJson = metaData.getString("com.drateria.sdk.component.config", null);
                        if (configJson != null) {
                            Intent launchIntent = new Intent();
                            // Targets this app's package and the activity's class name, so the
                            // Intent launches exactly that activity.
                            launchIntent.setComponent(new ComponentName(this.context, ai.name));
                            components.add(new MetaBiometricComponent(configJson, launchIntent));
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Thrown as an Error, so callers that catch only Exception do not intercept it.
            throw new Error("Failed to retrieve application info.");
        }
        // Example: three activities of which one has the config entry yield a one-element array;
        // zero matches throw instead.
        if (components.size() == 0) {
            throw new IllegalStateException("No biometric components defined! Please define atleast one biometric component in your application manifest");
        }
        return components.toArray(new MetaBiometricComponent[components.size()]);
    }
}
