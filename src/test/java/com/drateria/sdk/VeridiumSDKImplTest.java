/*
 * Robolectric tests of an SDK instance built by BehindLicence from a host manifest that declares
 * FACE and a VOICE component, which is optional and depends on FACE. setUp clears the stored
 * instances and redeclares both activities before each test. The tests then check tag lookup,
 * authenticator listing, component resolution, provisioning order and the enroll, export and abort
 * intents the SDK builds.
 */
package com.drateria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The SDK instance from a host manifest with two components. */
@RunWith(RobolectricTestRunner.class)
public class VeridiumSDKImplTest {

    /**
     * Empty activities: only their class names are used, as targets of the declared components.
     */
    public static class FaceActivity extends Activity {
    }

    public static class VoiceActivity extends Activity {
    }

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        BehindLicence.declareComponent(ctx, FaceActivity.class, "uid=FACE");
        BehindLicence.declareComponent(ctx, VoiceActivity.class, "uid=VOICE, optional=true, dependency=FACE");
    }

    @Test
    public void componentsProvisionListAndIntents() throws Exception {
        IVeridiumSDK sdk = BehindLicence.sdk(ctx, "bank");
        // The assertion expects the lookup to ignore surrounding spaces, so " bank " finds the
        // instance stored under "bank".
        assertSame(sdk, VeridiumSDK.getMultiton(" bank "));

        String[] ids = sdk.getAvailableAuthenticatorIds(false);
        Arrays.sort(ids);
        // "4F" is expected alongside the two declared components, while "4E" below resolves to no
        // component.
        assertArrayEquals(new String[]{"4F", "FACE", "VOICE"}, ids);
        assertEquals(VoiceActivity.class.getName(), sdk.resolveComponent("VOICE").createIntent("x").getComponent().getClassName());
        assertNull(sdk.resolveComponent("4E"));

        // enrolling the dependent alone brings its root in first
        MetaBiometricComponent[] provision = sdk.getProvisionList(new String[]{"VOICE"}, false);
        assertEquals("FACE", provision[0].getUID());
        assertEquals("VOICE", provision[1].getUID());
        // the default list follows the order registered with the helper
        MetaBiometricsOrderHelper.next("VOICE", "FACE");
        assertEquals("VOICE", sdk.getProvisionList(null, true)[0].getUID());

        Intent enroll = sdk.enroll("FACE");
        assertEquals(IVeridiumSDK.ACTION_ENROLL, enroll.getAction());
        assertEquals(BiometricsAggregateActivity.class.getName(), enroll.getComponent().getClassName());
        assertArrayEquals(new String[]{"FACE"}, enroll.getStringArrayExtra(IVeridiumSDK.EXTRA_KEY_BIOMETRICIDS));
        assertEquals("bank", enroll.getStringExtra(IVeridiumSDK.EXTRA_KEY_INSTANCEUID));
        assertEquals(IVeridiumSDK.ACTION_AUTHENTICATE_EXPORT, sdk.authenticateExport().getAction());
        // Only the REORDER_TO_FRONT bit is masked out, so other flags on the abort intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, sdk.abort("x").getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void aBlankParameterValueMeansItsDefault() {
        // An empty value after "optional=" falls back to the default, which the assertion expects
        // to be false.
        assertFalse(new MetaBiometricComponent("uid=FACE, optional=", new Intent()).isOptional());
    }
}
