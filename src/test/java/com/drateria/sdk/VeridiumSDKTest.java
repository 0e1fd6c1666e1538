/*
 * Runs VeridiumSDK.init twice on a Robolectric app whose manifest carries a licence text the SDK
 * refuses. The first call passes a 4F initializer that must throw SDKInitializationException
 * before the later module runs. The second call passes the default data initializer, which lets
 * the later module run and creates the default storage. The SDK licence check then reports
 * LICENCE_NOT_VALID, and getSingleton refuses to return an instance.
 */
package com.drateria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.drateria.sdk.activities.DefaultVeridiumSDKModelFactory;
import com.drateria.sdk.defaultdata.DataStorage;
import com.drateria.sdk.defaultdata.VeridiumSDKDataInitializer;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.stubs.keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.security.Security;

/** The blocking SDK start runs the module initializers, then checks the SDK licence. */
@RunWith(RobolectricTestRunner.class)
public class VeridiumSDKTest {

    @Test
    public void initRunsTheModulesAndTheLicenceIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the keystore provider from the test stubs in the JVM provider list before init
        // runs.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // A fresh Bundle replaces the application meta-data, so the licence key set next is its
        // only entry.
        Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = new Bundle();
        Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData.putString("com.drateria.sdk.LICENSE", "host-licence-text");
        BehindLicence.reset();
        // A one-element array lets the anonymous initializer set a flag the test reads afterwards,
        // since captured locals must be effectively final.
        final boolean[] laterModuleRan = {false};
        IVeridiumSDKModuleInitializer later = new VeridiumSDKDataInitializer() {
            @Override
            public void initializeModule(Context appContext) {
                laterModuleRan[0] = true;
            }
        };

        // a failing module stops the start before the modules after it
        try {
            VeridiumSDK.init(ctx, new DefaultVeridiumSDKModelFactory(ctx), new com.drateria.sdk.fourf.VeridiumSDKFourFInitializer(""), later);
            fail("4F module without licence started");
        } catch (SDKInitializationException expected) {
            assertFalse(laterModuleRan[0]);
        }

        VeridiumSDK.init(ctx, new DefaultVeridiumSDKModelFactory(ctx), new VeridiumSDKDataInitializer(), later);
        assertTrue(laterModuleRan[0]);
        // The data initializer must have created the entry "defaultStorage" in the default
        // storage.
        assertTrue(DataStorage.getDefaultStorage().contains("defaultStorage"));
        assertEquals(LicenseStatus.LICENCE_NOT_VALID, VeridiumSDK.getLicenceStatus());
        try {
            // With the licence refused, getSingleton is expected to throw LicenseException;
            // reaching the empty catch is the pass.
            VeridiumSDK.getSingleton();
            fail("SDK instance without a valid licence");
        } catch (LicenseException expected) {
        }
    }
}
