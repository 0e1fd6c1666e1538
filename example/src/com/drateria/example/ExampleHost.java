package com.drateria.example;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.IVeridiumSDKInitializerCallback;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.DefaultVeridiumSDKModelFactory;
import com.drateria.sdk.defaultdata.VeridiumSDKDataInitializer;
import com.drateria.sdk.fourf.VeridiumSDKFourFInitializer;
import com.drateria.sdk.fourfexport.VeridiumSDKFourExportFInitializer;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.stubs.keystore.AndroidKeyStoreStandIn;
import com.drateria.sdk.stubs.licensing.LicensingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host app, played under Robolectric: its manifest declares the licence text given as
 * input (-Dexample.licence=...) and its 4E component activity; it starts the SDK with the real
 * module initializers and asks for the SDK instance and an enroll Intent, printing what comes back. The library manifest
 * declares the 4F component activity. With -Dexample.async=true it starts the SDK through the
 * licence enforcer instead, against the licensing-server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String licence = System.getProperty("example.licence", "host-licence-text");
        // the host's manifest: <meta-data android:name="com.drateria.sdk.LICENSE" android:value="..."/>
        PackageInfo host = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("com.drateria.sdk.LICENSE", licence);
        // and its 4E component activity (the library manifest declares the 4F one)
        ActivityInfo fourE = new ActivityInfo();
        fourE.name = FourExportActivity.class.getName();
        fourE.packageName = app.getPackageName();
        fourE.metaData = new Bundle();
        fourE.metaData.putString("com.drateria.sdk.component.config", "uid=4E, validator=com.drateria.sdk.fourfexport.FourFExportValidator");
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(fourE);
        Security.addProvider(new AndroidKeyStoreStandIn());

        if (Boolean.getBoolean("example.async")) {
            System.setProperty(LicensingManager.LICENSING_HOST_URL_PROPERTY, LicensingServerStandIn.start().url("/").toString());
            final CountDownLatch answered = new CountDownLatch(1);
            VeridiumSDK.initAsync(app, new DefaultVeridiumSDKModelFactory(app), new IVeridiumSDKInitializerCallback() {
                @Override
                public void onInitSuccessful() {
                    System.out.println("EXAMPLE initAsync: started");
                    answered.countDown();
                }

                @Override
                public void onInitFailed(SDKInitializationException e) {
                    System.out.println("EXAMPLE initAsync: refused: " + e.getMessage());
                    answered.countDown();
                }
            }, new VeridiumSDKDataInitializer(), new VeridiumSDKFourFInitializer(licence), new VeridiumSDKFourExportFInitializer(licence));
            // the answer may come on another thread, or be posted to the main looper
            long deadline = System.currentTimeMillis() + 10000;
            while (!answered.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
            }
            if (answered.getCount() > 0) {
                System.out.println("EXAMPLE initAsync: nothing came back in 10 s");
            }
            return;
        }

        try {
            VeridiumSDK.init(app, new DefaultVeridiumSDKModelFactory(app),
                    new VeridiumSDKDataInitializer(), new VeridiumSDKFourFInitializer(licence), new VeridiumSDKFourExportFInitializer(licence));
            System.out.println("EXAMPLE init: started, licence status " + VeridiumSDK.getLicenceStatus());
        } catch (SDKInitializationException e) {
            System.out.println("EXAMPLE init: refused: " + e.getMessage());
        }
        try {
            IVeridiumSDK sdk = VeridiumSDK.getSingleton();
            Intent enroll = sdk.enroll("4F");
            System.out.println("EXAMPLE enroll intent: " + enroll);
        } catch (Exception e) {
            System.out.println("EXAMPLE SDK instance: refused: " + e.getMessage());
        }
    }
}
