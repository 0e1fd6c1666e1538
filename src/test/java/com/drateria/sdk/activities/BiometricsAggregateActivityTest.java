/*
 * Drives BiometricsAggregateActivity through Robolectric with the enroll, authenticate and abort
 * intents of an SDK singleton made by BehindLicence. Component results are handed back with
 * receiveResult. The tests check three things about the aggregate: it launches components in
 * dependency order, passes a success and the component's extras on to the host, and treats a
 * cancelled optional step as skipped but stops on a failure with the component's code. The tests
 * also check that BiometricResultsParser turns a result code and intent into handler calls once
 * the main looper runs.
 */
package com.drateria.sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.model.biometrics.results.BiometricResultsParser;
import com.drateria.sdk.model.biometrics.results.handling.IBiometricResultsHandler;
import com.drateria.sdk.model.data.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A flow by Intent through BiometricsAggregateActivity to the host's parser. */
@RunWith(RobolectricTestRunner.class)
public class BiometricsAggregateActivityTest {

    /** A component activity: it keeps its template in the DataHolder and returns RESULT_OK. */
    public static class FaceActivity extends Activity {
        /**
         * Sets its result before finishing in onCreate, so the test can read the code and intent
         * from its shadow right after setup.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The template is keyed by the "uid" extra of the launch intent, here "FACE", and is
            // what the parser later returns under that key.
            DataHolder.getInstance().setDataForBiometricUID(getIntent().getStringExtra("uid"), new byte[][]{{7, 7}});
            setResult(RESULT_OK, new Intent().putExtra("engine", "face"));
            finish();
        }
    }

    /**
     * Declared only as the optional component; it is never built with a result in these tests.
     */
    public static class VoiceActivity extends Activity {
    }

    private IVeridiumSDK sdk;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        BehindLicence.declareComponent(ctx, FaceActivity.class, "uid=FACE");
        BehindLicence.declareComponent(ctx, VoiceActivity.class, "uid=VOICE, optional=true, dependency=FACE");
        // A null tag installs the instance as the singleton.
        sdk = BehindLicence.sdk(ctx, null);
    }

    @Test
    public void enrollReachesTheHostParser() {
        // setup drives the aggregate through create, start and resume, after which the test
        // expects its first component launch to be recorded.
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, sdk.enroll("FACE")).setup().get();
        ShadowActivity.IntentForResult launch = shadowOf(aggregate).getNextStartedActivityForResult();
        assertEquals(IVeridiumSDK.ACTION_ENROLL, launch.intent.getAction());
        assertEquals("FACE", launch.intent.getStringExtra("uid"));

        Activity face = Robolectric.buildActivity(FaceActivity.class, launch.intent).setup().get();
        // The FaceActivity's own result code and intent are fed back to the aggregate as if the
        // system delivered them.
        shadowOf(aggregate).receiveResult(launch.intent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());

        assertTrue(aggregate.isFinishing());
        int resultCode = shadowOf(aggregate).getResultCode();
        Intent result = shadowOf(aggregate).getResultIntent();
        assertEquals(Activity.RESULT_OK, resultCode);
        assertEquals("face", result.getStringExtra("engine"));
        // Besides the component's extras, the host result must carry a bundle under
        // EXTRA_KEY_REQUEST_EXTRAS.
        assertNotNull(result.getBundleExtra(IVeridiumSDK.EXTRA_KEY_REQUEST_EXTRAS));

        final List<Map<String, byte[][]>> received = new ArrayList<>();
        BiometricResultsParser.parse(resultCode, result, new IBiometricResultsHandler() {
            @Override public void handleSuccess(Map<String, byte[][]> results) { received.add(results); }
            @Override public void handleFailure() { }
            @Override public void handleCancellation() { }
            @Override public void handleError(String errorDescription) { }
        });
        // The handler is expected to have run only once the main looper is idled, so received is
        // read after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[][]{{7, 7}}, received.get(0).get("FACE"));
    }

    @Test
    public void cancelledOptionalEnrollmentIsSkippedAndAFailureStopsTheChain() {
        // enrolling the optional dependent brings its root in first; a cancel of the optional
        // step is a skip, so the chain still ends with RESULT_OK
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, sdk.enroll("VOICE")).setup().get();
        ShadowActivity.IntentForResult first = shadowOf(aggregate).getNextStartedActivityForResult();
        assertEquals("FACE", first.intent.getStringExtra("uid"));
        // RESULT_OK with an empty intent is enough for the aggregate to move on to VOICE.
        shadowOf(aggregate).receiveResult(first.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult second = shadowOf(aggregate).getNextStartedActivityForResult();
        assertEquals("VOICE", second.intent.getStringExtra("uid"));
        // A cancel with no data intent on the optional step still leaves the aggregate's result as
        // RESULT_OK.
        shadowOf(aggregate).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(aggregate).getResultCode());

        // in an authentication, a failing component ends the chain with its code
        Activity auth = Robolectric.buildActivity(BiometricsAggregateActivity.class, sdk.authenticate("FACE")).setup().get();
        ShadowActivity.IntentForResult step = shadowOf(auth).getNextStartedActivityForResult();
        // The component's code 4 is expected back as the aggregate's result code. Its extras are
        // expected under EXTRA_KEY_AUTHENTICATION_DATA, in a bundle keyed by the component UID.
        shadowOf(auth).receiveResult(step.intent, 4, new Intent().putExtra("why", "no match"));
        assertEquals(4, shadowOf(auth).getResultCode());
        assertEquals("no match", shadowOf(auth).getResultIntent().getBundleExtra(IVeridiumSDK.EXTRA_KEY_AUTHENTICATION_DATA).getBundle("FACE").getString("why"));
    }

    @Test
    public void anErrorWithoutIntentReachesTheHostParser() {
        final List<String> errors = new ArrayList<>();
        // Integer.MIN_VALUE is the code AbstractBiometricsActivity reports on error. Even with no
        // intent, the parser must call handleError, with "Unknown" as the description.
        BiometricResultsParser.parse(Integer.MIN_VALUE, null, new IBiometricResultsHandler() {
            @Override public void handleSuccess(Map<String, byte[][]> results) { }
            @Override public void handleFailure() { }
            @Override public void handleCancellation() { }
            @Override public void handleError(String errorDescription) { errors.add(errorDescription); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown", errors.get(0));
    }

    @Test
    public void abortWithNoFlowRunningSaysAlreadyCompleted() {
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, sdk.abort("x")).setup().get();
        // With no flow running, abort is expected to finish at once with Integer.MAX_VALUE as the
        // result code.
        assertEquals(Integer.MAX_VALUE, shadowOf(aggregate).getResultCode());
    }
}
