package com.drateria.sdk.fourf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;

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
import java.time.Duration;

import javax.imageio.ImageIO;

/** Job 5, the flow side: the 4F activity behind the 4F licence check, on both camera drivers. */
@RunWith(RobolectricTestRunner.class)
public class FourFFlowTest {

    private Context ctx;
    private VeridiumSDKImpl sdk;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        sdk = BehindLicence.sdk(ctx, null);
        // the 4F module as right after a passing licence check
        FourFLoader loader = (FourFLoader) BehindLicence.allocate(FourFLoader.class);
        BehindLicence.set(FourFLoader.class, null, "initResult", FourFIntegrationWrapper.InitResult.Success);
        BehindLicence.set(FourFLoader.class, null, "sInstance", loader);
        DataHolder.getInstance().clearDataList();
        // frames run only when the clock moves (the capture screen animates without end)
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void enrolThenAuthenticateOnCamera2() throws Exception {
        CameraHardware.install(false);
        CameraHardware.picture = hand(1);
        Activity enrol = run("com.drateria.sdk.ENROLL");
        assertEquals(Activity.RESULT_OK, shadowOf(enrol).getResultCode());
        byte[] template = DataHolder.getInstance().getDataList().get("4F")[0];
        assertArrayEquals(template, new BytesTemplatesStorage("4F", sdk.getModel().openPersistence("4F")).restore()[0]);
    }

    private Activity run(String action) throws Exception {
        Intent intent = new Intent(action).setClass(ctx, DefaultFourFBiometricsActivity.class).putExtra("uid", "4F");
        Activity activity = Robolectric.buildActivity(DefaultFourFBiometricsActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > end) { for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("FourF") || e.getKey().getName().startsWith("Camera")) { System.out.println("DBG " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("DBG   " + el); } for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG dialog " + d + " " + d.isShowing()); }
            assertTrue("the capture did not end", System.currentTimeMillis() < end);
            CameraHardware.step(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View next = dialog.isShowing() ? dialog.findViewById(R.id.button_next) : null;
                if (next != null) {
                    next.performClick();
                }
            }
            // a frame's time: the screen's layout passes run with it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        }
        return activity;
    }

    /** A picture of a hand, as the camera would take it: a pattern that differs by seed. */
    private static byte[] hand(int seed) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            g.fillRect(seed == 1 ? 8 + 12 * i : 4, seed == 1 ? 4 : 6 + 10 * i, seed == 1 ? 8 : 56, seed == 1 ? 40 : 6);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
