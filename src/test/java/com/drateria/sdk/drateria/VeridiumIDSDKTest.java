/*
 * Checks that each endpoint registered under a push id gets its own ID client, bound to the SDK
 * multiton tagged with that endpoint's URL. The test first calls init and registers an endpoint
 * with no licence, and expects getInstance to fail. It then declares a 4F component and builds the
 * SDKs for both URLs, after which clients resolve by URL or by push id. Model records what the
 * factory passes, so the test can check the tag, config and packagers, and whether a
 * re-registration hard-reset it. tearDown unregisters both push ids and resets, because the
 * registered endpoints would otherwise carry into the next test.
 */
package com.drateria.sdk.drateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.DefaultVeridiumSDKModelFactory;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.fourf.FourFFullBiometricTemplatePackager;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.biometrics.packaging.IBiometricTemplatePackager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** One ID client per registered endpoint, each on its own SDK multiton. */
@RunWith(RobolectricTestRunner.class)
public class VeridiumIDSDKTest {

    /**
     * Each URL serves as both an endpoint address and the tag of its SDK multiton.
     */
    private static final String A = "https://a.example/";
    private static final String B = "https://b.example/";

    public static class FourFActivity extends Activity {
    }

    /** The ID model the host's factory builds: keeps what it is given. */
    static class Model implements IVeridiumIDSDKModel {
        final IVeridiumSDKModel sdkModel;
        final IDrateRiaEndpointConfiguration config;
        /**
         * Set by addPackagers; the test takes the 4F packager from it.
         */
        Map<String, IBiometricTemplatePackager> packagers;
        /**
         * Becomes true when a new config with server keys drops the client that owns this model.
         */
        boolean reset;

        Model(IVeridiumSDKModel sdkModel, IDrateRiaEndpointConfiguration config) {
            this.sdkModel = sdkModel;
            this.config = config;
        }

        @Override
        public void addPackagers(Map<String, IBiometricTemplatePackager> packagers) {
            this.packagers = packagers;
        }

        @Override
        public void hardReset() {
            reset = true;
        }
    }

    @After
    public void tearDown() throws Exception {
        VeridiumIDSDK.unregisterEndpoint("push-a");
        VeridiumIDSDK.unregisterEndpoint("push-b");
        BehindLicence.reset();
    }

    @Test
    public void endpointsResolveToTheirOwnSdkAndPackTemplates() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        // The host has no licence: init ends, but the SDK instance's own check refuses.
        VeridiumIDSDK.init(ctx, new DefaultVeridiumSDKModelFactory(ctx), Model::new);
        VeridiumIDSDK.registerEndpoint("push-a", A, "alias-a", "pass", "server-key");
        try {
            // Must fail here: no component has been declared and no SDK has been built behind the
            // check.
            VeridiumIDSDK.getInstance(A, null);
            fail();
        } catch (LicenseException expected) {
        }

        // Behind the check: each endpoint's SDK multiton as after a passing check.
        BehindLicence.declareComponent(ctx, FourFActivity.class, "uid=4F");
        BehindLicence.sdk(ctx, A);
        BehindLicence.sdk(ctx, B);
        // Registered with four arguments and a null password, unlike push-a.
        VeridiumIDSDK.registerEndpoint("push-b", B, "alias-b", null);
        VeridiumIDSDK.registerPackagers(new FourFFullBiometricTemplatePackager());

        VeridiumIDSDK a = VeridiumIDSDK.getInstance(A, null);
        // The client is cached: resolving by push id gives the same instance that getInstance
        // returned.
        assertSame(a, VeridiumIDSDK.resolveInstance("push-a"));
        VeridiumIDSDK b = VeridiumIDSDK.resolveInstance("push-b");
        assertSame(VeridiumSDK.getMultiton(A), a.getBiometricsSDK());
        assertSame(VeridiumSDK.getMultiton(B), b.getBiometricsSDK());
        assertNotSame(a.getBiometricsSDK(), b.getBiometricsSDK());

        Model model = (Model) b.getDrateRiaClient().getModel();
        assertEquals(B, model.sdkModel.getTag());
        assertEquals(B, model.config.getURL());
        IBiometricTemplatePackager fourF = model.packagers.get("4F");
        // For these two templates the packed bytes equal the first one, {1, 2, 3}, and the tag of
        // those bytes is pinned to a fixed hex string.
        byte[] packed = fourF.pack("4F", new byte[][]{{1, 2, 3}, {4}});
        assertArrayEquals(new byte[]{1, 2, 3}, packed);
        assertEquals("7037807198c22a7d2b0807371d763779a84fdfcf", fourF.tag(packed));

        // A new config with server keys drops the cached client and hard-resets its model.
        VeridiumIDSDK.registerEndpoint("push-b", B, "alias-b", "pass", "server-key");
        assertTrue(model.reset);
        // hasInstance now reports no client for B.
        assertFalse(VeridiumIDSDK.hasInstance(B));

        VeridiumIDSDK.unregisterEndpoint("push-a");
        // Unregistering removes both the cached client and the config; resolving the push id
        // afterwards throws IllegalStateException, while push-b still resolves.
        assertFalse(VeridiumIDSDK.hasInstance(A));
        assertNull(VeridiumIDSDK.getConfig(A));
        try {
            VeridiumIDSDK.resolveInstance("push-a");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(B, VeridiumIDSDK.resolveEndpointByPushID("push-b").getURL());
    }

    @Test
    public void endpointWithoutUrlOrCertificateAliasIsRefused() {
        try {
            // A null URL is refused with the message Invalid URL.
            VeridiumIDSDK.registerEndpoint("push-a", null, "alias-a", "pass");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid URL", expected.getMessage());
        }
        try {
            // A blank alias counts as no alias, even with a password and server key given.
            VeridiumIDSDK.registerEndpoint("push-a", A, " ", "pass", "server-key");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid SSL config", expected.getMessage());
        }
        // Neither refused call left an endpoint behind.
        assertNull(VeridiumIDSDK.resolveEndpointByPushID("push-a"));
    }
}
