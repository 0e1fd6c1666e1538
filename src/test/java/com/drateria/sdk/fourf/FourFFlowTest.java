/*
 * Drives DefaultFourFBiometricsActivity from start to finish under Robolectric. CameraHardware
 * feeds generated JPEG hand pictures, and run() clicks through every dialog until the activity
 * finishes. setUp resets BehindLicence, builds the sdk, clears DataHolder and pauses the
 * Choreographer, so frames advance only when run() moves the main looper clock. Each test reads
 * outputs from DataHolder under "4F" and compares them with what BytesTemplatesStorage restores
 * from the model's persistence. Later steps in flows() depend on the template stored by the
 * enrolment before them. ExportConfig settings are process-wide, so tests that change them put
 * them back in finally blocks.
 */
package com.drateria.sdk.fourf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.fourf.camera.FourFCamera2;
import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.stubs.keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

/** The 4F activity behind the 4F licence check, on both camera drivers. */
@RunWith(RobolectricTestRunner.class)
public class FourFFlowTest {

    private Context ctx;
    /**
     * Kept so stored() can open the model's "4F" persistence and theSdkMatcherDecides can install
     * its matcher on the same instance the activity uses.
     */
    private VeridiumSDKImpl sdk;
    // the small texts of the dialogs the user went on from
    private final List<String> prompts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        sdk = BehindLicence.sdk(ctx, null);
        BehindLicence.fourF();
        // DataHolder is a singleton that outlives each activity; clearing it keeps result() from
        // reading a previous run's output.
        DataHolder.getInstance().clearDataList();
        // frames run only when the clock moves (the capture screen animates without end)
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void aCameraErrorOnOpenFreesTheCameraForClosing() throws Exception {
        // false installs the camera2 driver's hardware; flowsOnCamera1 passes true for the camera1
        // driver.
        CameraHardware.install(false);
        Context ctx = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        final CameraDevice[] device = new CameraDevice[1];
        // A real CameraDevice is needed to pass to onError, so the first listed camera is opened
        // and the looper idled until onOpened stores it in device[0].
        manager.openCamera(manager.getCameraIdList()[0], new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) {
                device[0] = camera;
            }

            public void onDisconnected(CameraDevice camera) {
            }

            public void onError(CameraDevice camera, int error) {
            }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();

        // the driver's open holds the permit until the device answers; here it answers with an error
        FourFCamera2 driver = new FourFCamera2(ctx);
        // The driver's private lock is read by reflection; acquiring it here puts the driver in
        // the state of an open still waiting on the device.
        Semaphore permit = (Semaphore) BehindLicence.get(FourFCamera2.class, driver, "mCameraOpenCloseLock");
        permit.acquire();
        ((CameraDevice.StateCallback) BehindLicence.get(FourFCamera2.class, driver, "openCameraStateCallback"))
                .onError(device[0], CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        // Succeeds only if the error callback gave a permit back; otherwise a later close waiting
        // on this lock would block.
        assertTrue(permit.tryAcquire());
    }

    @Test
    public void flowsOnCamera2() throws Exception {
        CameraHardware.install(false);
        flows();
        // sensor orientation 0: the picture is turned as by the camera1 driver, not to -90
        assertEquals(Integer.valueOf(270), CameraHardware.jpegOrientation);
    }

    @Test
    public void flowsOnCamera1() throws Exception {
        CameraHardware.install(true);
        flows();
    }

    /** Enrol, authenticate (same hand, other hand), export, enrol-export and a cancel. */
    private void flows() throws Exception {
        // This picture stays in use for every capture until the next picture() call, so enrolment,
        // the first authentication and the later enrol-export all see hand 1.
        CameraHardware.picture(hand(1));
        Activity enrol = run(intent("com.drateria.sdk.ENROLL"));
        assertEquals(Activity.RESULT_OK, shadowOf(enrol).getResultCode());
        // The first output of an enrolment is the template that was persisted.
        assertArrayEquals(result()[0], stored());

        DataHolder.getInstance().clearDataList();
        Activity same = run(intent("com.drateria.sdk.AUTHENTICATE"));
        assertEquals(Activity.RESULT_OK, shadowOf(same).getResultCode());
        // the updated gallery is stored and handed over
        byte[] gallery = stored();
        assertArrayEquals(gallery, result()[0]);

        CameraHardware.picture(hand(2));
        DataHolder.getInstance().clearDataList();
        Activity other = run(intent("com.drateria.sdk.AUTHENTICATE"));
        // Hand 2 draws horizontal bars instead of vertical ones, so it fails to match the enrolled
        // hand; 4 is the result code the activity gives for that.
        assertEquals(4, shadowOf(other).getResultCode());
        // Relies on the clear at 138: a failed authentication puts no output under "4F".
        assertNull(DataHolder.getInstance().getDataList().get("4F"));

        // DataHolder is not cleared first; result() reads what this export put there, a JSON
        // document with one print.
        Activity export = run(intent("com.drateria.sdk.EXPORT"));
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        JSONObject json = new JSONObject(new String(result()[0], StandardCharsets.UTF_8));
        assertEquals(1, json.getJSONArray("prints").length());
        // Export leaves the stored gallery as the successful authentication left it.
        assertArrayEquals(gallery, stored());

        ExportConfig.setFormat(IBiometricFormats.TemplateFormat.FORMAT_VERIDFP);
        try {
            Activity enrolExport = run(intent("com.drateria.sdk.ENROLL_EXPORT"));
            assertEquals(Activity.RESULT_OK, shadowOf(enrolExport).getResultCode());
            // Enrol-export's second output in this format is compared with the bytes of the
            // earlier JSON export's Base64 "template" field.
            assertArrayEquals(Base64.decode(json.getString("template"), Base64.NO_WRAP), result()[1]);
            assertArrayEquals(result()[0], stored());
        } finally {
            // Restored to JSON so the format does not leak into later tests in the same process.
            ExportConfig.setFormat(IBiometricFormats.TemplateFormat.FORMAT_JSON);
        }

        // true presses back right after setup, before any frame runs, which must end with
        // RESULT_CANCELED and reason "CANCEL".
        Activity cancelled = run(intent("com.drateria.sdk.ENROLL"), true);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("CANCEL", shadowOf(cancelled).getResultIntent().getStringExtra("com.drateria.sdk.REASON"));
    }

    @Test
    public void failures() throws Exception {
        CameraHardware.install(false);
        CameraHardware.picture(hand(1));
        // a format the engine does not make
        ExportConfig.setFormat(IBiometricFormats.TemplateFormat.FORMAT_NIST);
        try {
            Activity refused = run(intent("com.drateria.sdk.EXPORT"));
            assertEquals(Integer.MIN_VALUE, shadowOf(refused).getResultCode());
            assertEquals("BAD_CONFIG", shadowOf(refused).getResultIntent().getStringExtra("com.drateria.sdk.REASON"));
        } finally {
            ExportConfig.setFormat(IBiometricFormats.TemplateFormat.FORMAT_JSON);
        }

        // no camera permission: the camera2 driver cannot open the camera
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity failed = run(intent("com.drateria.sdk.ENROLL"));
        assertEquals(Integer.MIN_VALUE, shadowOf(failed).getResultCode());
        assertEquals("EXCEPTION", shadowOf(failed).getResultIntent().getStringExtra("com.drateria.sdk.REASON"));
        assertNotNull(shadowOf(failed).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
    }

    @Test
    public void authenticationSignsTheTransactionText() throws Exception {
        // Registers the provider so the "AndroidKeyStore" KeyPairGenerator below resolves inside
        // the JVM.
        Security.addProvider(new AndroidKeyStoreStandIn());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("tx-key", KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        PublicKey publicKey = generator.generateKeyPair().getPublic();
        CameraHardware.install(true);
        CameraHardware.picture(hand(1));
        // Enrols hand 1 first so the signing authentication below has a template to match.
        run(intent("com.drateria.sdk.ENROLL"));

        Activity signed = run(signing(intent("com.drateria.sdk.AUTHENTICATE"), "tx-key"));
        assertEquals(Activity.RESULT_OK, shadowOf(signed).getResultCode());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey);
        signature.update("pay 10 EUR".getBytes(StandardCharsets.UTF_8));
        // The returned bytes must verify with the generated public key over the UTF-8 transaction
        // text that signing() put in the metadata.
        assertTrue(signature.verify(shadowOf(signed).getResultIntent().getByteArrayExtra("com.drateria.sdk.SIGNED_TRANSACTION_TEXT")));

        Activity noKey = run(signing(intent("com.drateria.sdk.AUTHENTICATE"), "no-such-key"));
        // An alias with no key makes the authentication fail with Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, shadowOf(noKey).getResultCode());
    }

    @Test
    public void theSdkMatcherDecides() throws Exception {
        CameraHardware.install(true);
        CameraHardware.picture(hand(1));
        run(intent("com.drateria.sdk.ENROLL"));
        List<byte[]> matched = new ArrayList<>();
        // The matcher records the first captured output; with it installed, hand 2 is accepted
        // although it failed at 140 under the built-in matching.
        sdk.setBiometricMatcher(captured -> matched.add(((byte[][]) captured.getOutputs())[0]));
        CameraHardware.picture(hand(2));
        Activity other = run(intent("com.drateria.sdk.AUTHENTICATE"));
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        // Exactly one call shows the sdk's matcher was consulted once for the single
        // authentication.
        assertEquals(1, matched.size());
    }

    @Test
    public void bothHandsEnrolmentAsksForTheNextHand() throws Exception {
        CameraHardware.install(true);
        CameraHardware.picture(hand(1));
        // right hand first, then the left
        ExportConfig.setFingersToCapture(ExportConfig.ExportMode.EIGHT_F);
        try {
            assertEquals(Activity.RESULT_OK, shadowOf(run(intent("com.drateria.sdk.ENROLL"))).getResultCode());
        } finally {
            ExportConfig.setFingersToCapture(new ArrayList<>());
            BehindLicence.set(ExportConfig.class, null, "captureHandFixed", false);
        }
        // run() records each dialog's small message before clicking next; the prompt for the
        // second hand is the three strings joined by single spaces.
        assertTrue(prompts.contains(ctx.getString(R.string.drateria_fourf_present_your) + " "
                + ctx.getString(R.string.drateria_fourf_left) + " " + ctx.getString(R.string.drateria_fourf_hand)));
    }

    private Intent intent(String action) {
        // "uid" is "4F", the key result() and stored() read under.
        return new Intent(action).setClass(ctx, DefaultFourFBiometricsActivity.class).putExtra("uid", "4F");
    }

    private static Intent signing(Intent intent, String alias) {
        Bundle metadata = new Bundle();
        metadata.putString("com.drateria.sdk.UUID", alias);
        metadata.putString("com.drateria.sdk.TRANSACTION_TEXT", "pay 10 EUR");
        metadata.putString("com.drateria.sdk.ALGORITHM", "SHA256withECDSA");
        // The metadata bundle names the key alias, the text to sign and the signature algorithm.
        return intent.putExtra("com.drateria.sdk.TX_SIGNING_METADATA", metadata);
    }

    private static byte[][] result() {
        byte[][] data = DataHolder.getInstance().getDataList().get("4F");
        // Fails here with a clear assertion rather than a NullPointerException when the activity
        // left no output.
        assertNotNull(data);
        return data;
    }

    private byte[] stored() throws Exception {
        // Returns the first template restored from the "4F" persistence.
        return new BytesTemplatesStorage("4F", sdk.getModel().openPersistence("4F")).restore()[0];
    }

    private Activity run(Intent intent) throws Exception {
        return run(intent, false);
    }

    /** Runs the activity until it finishes, as the user (next on each dialog) and the camera. */
    private Activity run(Intent intent, boolean back) throws Exception {
        // setup() takes the activity through create, start and resume, so the capture has begun
        // before the loop.
        Activity activity = Robolectric.buildActivity(DefaultFourFBiometricsActivity.class, intent).setup().get();
        if (back) {
            activity.onBackPressed();
        }
        // at most about a minute of the screen's frames
        for (int frame = 0; !activity.isFinishing(); frame++) {
            assertTrue("the capture did not end", frame < 4000);
            // Lets CameraHardware deliver its picture or frame for this step.
            CameraHardware.step(activity);
            // getShownDialogs also returns dialogs already dismissed, so only showing ones are
            // clicked.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View next = dialog.isShowing() ? dialog.findViewById(R.id.button_next) : null;
                if (next != null) {
                    View prompt = dialog.findViewById(R.id.tv_smallMessage);
                    if (prompt instanceof TextView) {
                        prompts.add(((TextView) prompt).getText().toString());
                    }
                    next.performClick();
                }
            }
            // a frame's time: the screen's layout passes run with it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Real time for the engine's own threads, which the paused looper clock does not
            // advance.
            Thread.sleep(2);
        }
        return activity;
    }

    /** A picture of a hand, as the camera would take it: a pattern that differs by seed. */
    private static byte[] hand(int seed) throws Exception {
        // The picture is 64×48 with a dark grey ground.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            // Seed 1 draws four vertical 8×40 bars at x = 8, 20, 32, 44; any other seed draws four
            // horizontal 56×6 bars at y = 6, 16, 26, 36.
            g.fillRect(seed == 1 ? 8 + 12 * i : 4, seed == 1 ? 4 : 6 + 10 * i, seed == 1 ? 8 : 56, seed == 1 ? 40 : 6);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded as JPEG, the form a camera delivers pictures in.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
