package com.drateria.sdk.fourfexport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.drateria.example.FourExportActivity;
import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.IVeridiumSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Test support: the caller's 4E activity (the example's FourExportActivity) run through the SDK's
 * engine on a camera device that the test plays. Begins behind the licence checks: the SDK
 * instance and the 4E loader as right after passing ones. A Device answers, after each main-looper
 * task, whatever its sampler waits for (surface, preview frame, focus, picture).
 */
public final class ExportFlow {

    public static final String TAG = "export";

    /** The camera hardware, played by the test. */
    public interface Device {
        void step(Activity activity) throws Exception;
    }

    private ExportFlow() {
    }

    /** The SDK behind its licence check, with the caller's activity as its 4E component. */
    public static IVeridiumSDK sdk() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        BehindLicence.declareComponent(ctx, FourExportActivity.class,
                "uid=4E, validator=" + FourFExportValidator.class.getName());
        BehindLicence.fourFExportLoader();
        return BehindLicence.sdk(ctx, TAG);
    }

    /**
     * The caller's activity started for the action (com.drateria.sdk.EXPORT, ...) as 002 starts it;
     * the main looper has not run yet, so run lets the device answer the sampler from the start.
     */
    public static ActivityController<FourExportActivity> start(IVeridiumSDK sdk, String action, boolean thumb) {
        Intent intent = sdk.resolveComponent("4E").createIntent(action)
                .putExtra("com.drateria.sdk.INSTANCEUID", TAG)
                .putExtra("uid", "4E")
                .putExtra(FourExportActivity.EXTRA_THUMB, thumb);
        return Robolectric.buildActivity(FourExportActivity.class, intent).create().start().postCreate(null).resume();
    }

    /** Runs the main looper and the device until the activity finishes; its result code. */
    public static int run(Activity activity, Device device, long maxMillis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        while (!activity.isFinishing()) {
            assertTrue("capture still running", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(2);
            } else {
                main.runOneTask();
            }
            device.step(activity);
        }
        main.idle();
        return shadowOf(activity).getResultCode();
    }

    /** The first view of the type in the activity's window, or null. */
    public static <T> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An input file (src/test/resources/fourfexport). */
    public static byte[] input(String name) throws IOException {
        try (InputStream in = ExportFlow.class.getResourceAsStream("/fourfexport/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
