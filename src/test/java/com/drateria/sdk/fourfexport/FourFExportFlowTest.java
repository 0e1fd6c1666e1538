package com.drateria.sdk.fourfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.drateria.example.FourExportActivity;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.fourfintegrationexport.LocalFourFBiometricMatcher;
import com.drateria.sdk.model.biometrics.persistence.impl.PredefinedTemplateProvider;
import com.drateria.sdk.model.data.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The caller's 4E activity through the engine on a Camera1 device. */
@RunWith(RobolectricTestRunner.class)
public class FourFExportFlowTest {

    private static final String EXPORT = "com.drateria.sdk.EXPORT";
    private static final String AUTHENTICATE = "com.drateria.sdk.AUTHENTICATE";

    private IVeridiumSDK sdk;

    @Before
    public void setUp() throws Exception {
        Camera1Device.install(RuntimeEnvironment.getApplication());
        sdk = ExportFlow.sdk();
        DataHolder.getInstance().clearDataList();
    }

    /** The template the caller's activity exports from a picture, through the whole flow. */
    private byte[] export(boolean thumb, String picture) throws Exception {
        FourExportActivity activity = ExportFlow.start(sdk, EXPORT, thumb).get();
        assertEquals(Activity.RESULT_OK, ExportFlow.run(activity, new Camera1Device("hand.png", picture), 20000));
        // the still is taken with the focus area the sampler set for the hand
        assertNotNull(Camera1Device.pictureFocusAreas);
        byte[][] templates = DataHolder.getInstance().getDataList().get("4E");
        assertEquals(1, templates.length);
        return templates[0];
    }

    @Test
    public void fourFingerAndThumbExports() throws Exception {
        byte[] hand = export(false, "hand.png");
        byte[] thumb = export(true, "hand.png");
        // both from the same picture: one print each, the hand's and the thumb's
        assertEquals(hand.length, thumb.length);
        assertFalse(Arrays.equals(hand, thumb));
    }

    @Test
    public void cancelledWhenTheUserLeaves() throws Exception {
        final ActivityController<FourExportActivity> controller = ExportFlow.start(sdk, EXPORT, false);
        final Camera1Device dark = new Camera1Device("dark.png", "hand.png");
        int result = ExportFlow.run(controller.get(), new ExportFlow.Device() {
            private boolean left;

            @Override
            public void step(Activity activity) throws Exception {
                dark.step(activity);
                if (!left && controller.get().isProcessRunning()) {
                    left = true;
                    controller.userLeaving();
                }
            }
        }, 20000);
        assertEquals(Activity.RESULT_CANCELED, result);
    }

    @Test
    public void leavingBeforeTheEngineStartsCancels() throws Exception {
        ActivityController<FourExportActivity> controller = ExportFlow.start(sdk, EXPORT, false);
        controller.userLeaving();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void timesOutWithoutAHand() throws Exception {
        FourExportActivity activity = ExportFlow.start(sdk, EXPORT, false).get();
        assertEquals(Integer.MIN_VALUE, ExportFlow.run(activity, new Camera1Device("dark.png", "hand.png"), 20000));
        assertNull(DataHolder.getInstance().getDataList().get("4E"));
    }

    @Test
    public void authenticationOfAnotherHandFails() throws Exception {
        byte[] enrolled = export(false, "other_hand.png");
        LocalFourFBiometricMatcher matcher = new LocalFourFBiometricMatcher();
        matcher.setTemplatedProvider(new PredefinedTemplateProvider(new byte[][]{enrolled}));
        sdk.setBiometricMatcher(matcher);
        FourExportActivity activity = ExportFlow.start(sdk, AUTHENTICATE, false).get();
        // a failure of the engine (no match) reaches the result as 4
        assertEquals(4, ExportFlow.run(activity, new Camera1Device("hand.png", "hand.png"), 20000));
    }

    /** The engine's error message of a capture that ended in an error (result Integer.MIN_VALUE). */
    private String error(String action, String picture) throws Exception {
        FourExportActivity activity = ExportFlow.start(sdk, action, false).get();
        assertEquals(Integer.MIN_VALUE, ExportFlow.run(activity, new Camera1Device("hand.png", picture), 20000));
        return shadowOf(activity).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG");
    }

    @Test
    public void errorsEndTheCaptureWithTheirMessage() throws Exception {
        // the engine cannot read the picture: its extraction error, not a later retry count
        assertTrue(error(EXPORT, "unreadable.jpg").contains("4F template extraction error"));
        // no matcher to authenticate with: the handler's error, and no completion after it
        assertEquals("Failed biometric handle result operation", error(AUTHENTICATE, "hand.png"));
    }
}
