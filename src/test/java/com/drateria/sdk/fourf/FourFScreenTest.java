/*
 * Checks the 4F capture screen's layouts and dialogs. It starts DefaultFourFBiometricsActivity
 * with the Intent the sdk's "4F" component creates, then steps the main looper frame by frame in
 * await() until the engine reaches a given state. setUp registers one rear camera with
 * ShadowCamera and saves ExportConfig's fingersToCapture and captureHandFixed by reflection.
 * tearDown first cancels any running capture, then restores those settings and clears
 * FourFLoader's sInstance and initResult. Most tests wait in awaitCapture() for the hold-still
 * instruction before touching the fragment, since the fragment's view is configured by the engine.
 * The last test makes module start fail and checks the screen reports it.
 */
package com.drateria.sdk.fourf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.fourf.camera.Camera1PreviewView;
import com.drateria.sdk.fourf.ui.FourFAgentUIFragment;
import com.drateria.sdk.fourf.ui.FourFUIFragment;
import com.drateria.sdk.fourf.ui.InstructionalDialog;
import com.drateria.sdk.model.exception.SDKInitializationException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The 4F component activity started by the SDK's component Intent, behind
 * the 4F licence check (a FourFLoader as after a passing check); and the module start refusing.
 */
@RunWith(RobolectricTestRunner.class)
public class FourFScreenTest {

    /**
     * Used both as the sdk's instance tag and as the INSTANCEUID extra, so the activity finds the
     * same sdk.
     */
    private static final String TAG = "fourf-screen";

    private Context ctx;
    private IVeridiumSDK sdk;
    /**
     * The activity last started by start(); endCapture() and assertCancelled() act on it.
     */
    private DefaultFourFBiometricsActivity activity;
    // ExportConfig settings are process-wide: put back as found
    private Set<ExportConfig.FingerID> fingers;
    /**
     * Kept as Object because it is only read and written back by reflection.
     */
    private Object handFixed;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BehindLicence.reset();
        sdk = BehindLicence.sdk(ctx, TAG);
        BehindLicence.fourF();
        // one rear camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // a frame only when the clock moves (await): the screen's real-time animator asks for every frame
        ShadowChoreographer.setPaused(true);
        @SuppressWarnings("unchecked")
        Set<ExportConfig.FingerID> current = (Set<ExportConfig.FingerID>) BehindLicence.get(ExportConfig.class, null, "fingersToCapture");
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence the
        // noneOf branch.
        fingers = current.isEmpty() ? EnumSet.noneOf(ExportConfig.FingerID.class) : EnumSet.copyOf(current);
        handFixed = BehindLicence.get(ExportConfig.class, null, "captureHandFixed");
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the settings and the loader are reset, so the cancelled capture finishes
        // with the state it started with.
        endCapture();
        ExportConfig.setAgentMode(false);
        ExportConfig.setEnrollmentHandSelectionEnabled(false);
        ExportConfig.setFingersToCapture(new ArrayList<>(fingers));
        BehindLicence.set(ExportConfig.class, null, "captureHandFixed", handFixed);
        // Clearing the loader singleton and its result makes each test's BehindLicence.fourF() or
        // initializeModule start from nothing.
        BehindLicence.set(FourFLoader.class, null, "sInstance", null);
        BehindLicence.set(FourFLoader.class, null, "initResult", null);
        BehindLicence.reset();
    }

    /** Ends a capture still running, so that no engine thread outlives its activity. */
    private void endCapture() throws InterruptedException {
        if (activity != null && !activity.isFinishing()) {
            // The cancel is requested through the static wrapper and then awaited, since the
            // activity finishes on the looper.
            FourFUIIntegrationWrapper.requestCancel();
            await(() -> activity.isFinishing());
        }
    }

    /** What BiometricsAggregateActivity sends to the 4F component. */
    private DefaultFourFBiometricsActivity start(String action) {
        // The component Intent comes from the sdk's registered "4F" component, so the action is
        // routed as in the app.
        Intent intent = sdk.resolveComponent("4F").createIntent(action);
        intent.putExtra("com.drateria.sdk.INSTANCEUID", TAG);
        intent.putExtra("uid", "4F");
        activity = Robolectric.buildActivity(DefaultFourFBiometricsActivity.class, intent).setup().get();
        return activity;
    }

    /** Runs the main looper through one frame (a layout pass may hold back posted work until then). */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main looper frame by frame (the engine thread waits on it) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // counted, as the sandbox's clocks are the looper's
        for (int i = 0; i < 2000; i++) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    private FourFUIFragment fragment() {
        // Returns null until the engine has added the fragment, for example while the hand picker
        // is showing.
        return (FourFUIFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The engine has configured the screen and asks the user to hold still. */
    private void awaitCapture() throws InterruptedException {
        // The instruction text equal to the hold-still string marks the engine as having
        // configured the screen.
        await(() -> fragment() != null && fragment().getView() != null
                && ctx.getString(R.string.drateria_fourf_hold_still).equals(
                ((TextView) fragment().getView().findViewById(R.id.tv_instruction)).getText().toString()));
    }

    private void assertCancelled() throws InterruptedException {
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("CANCEL", shadowOf(activity).getResultIntent().getStringExtra("com.drateria.sdk.REASON"));
    }

    @Test
    public void eachActionLaysOutTheCaptureScreenAndTheCloseButtonCancels() throws Exception {
        String[] actions = {IVeridiumSDK.ACTION_ENROLL, IVeridiumSDK.ACTION_AUTHENTICATE,
                IVeridiumSDK.ACTION_EXPORT, IVeridiumSDK.ACTION_ENROLL_EXPORT};
        for (String action : actions) {
            // Without the reset, getLatestDialog() could return the previous action's help dialog.
            ShadowDialog.reset();
            start(action);
            awaitCapture();
            View view = fragment().getView();
            assertFalse(fragment() instanceof FourFAgentUIFragment);
            // the preview holder holds the finger outline surface and the camera's preview
            ViewGroup preview = view.findViewById(R.id.camera_preview);
            assertTrue(preview.getChildAt(0) instanceof SurfaceView);
            // The camera preview is added after the screen is laid out, so it is awaited as the
            // holder's last child.
            await(() -> preview.getChildAt(preview.getChildCount() - 1) instanceof Camera1PreviewView);
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_close).getVisibility());
            // the help screen comes first in every mode but authentication
            boolean auth = IVeridiumSDK.ACTION_AUTHENTICATE.equals(action);
            if (!auth) {
                await(() -> ShadowDialog.getLatestDialog() instanceof InstructionalDialog);
            }
            // The overlay stays visible behind the help dialog; authentication shows no help, so
            // it is invisible there.
            assertEquals(auth ? View.INVISIBLE : View.VISIBLE, fragment().screen_overlay.getVisibility());

            view.findViewById(R.id.iv_close).performClick();
            assertCancelled();
        }
    }

    @Test
    public void helpScreenButtons() throws Exception {
        start(IVeridiumSDK.ACTION_ENROLL);
        awaitCapture();
        await(() -> ShadowDialog.getLatestDialog() instanceof InstructionalDialog);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.drateria_fourf_instruction_text_fourf),
                ((TextView) help.findViewById(R.id.tv_instructions)).getText().toString());
        // next: the capture screen shows and the capture goes on
        help.findViewById(R.id.button_next).performClick();
        // The dismissal and the overlay change run on the looper, so a frame must pass before
        // checking them.
        frame();
        assertFalse(help.isShowing());
        assertEquals(View.INVISIBLE, fragment().screen_overlay.getVisibility());
        assertFalse(activity.isFinishing());
        // back cancels the capture
        activity.onBackPressed();
        assertCancelled();

        // cancel on the help screen ends the capture
        ShadowDialog.reset();
        start(IVeridiumSDK.ACTION_EXPORT);
        await(() -> ShadowDialog.getLatestDialog() instanceof InstructionalDialog);
        // Cancel on the help dialog takes the same cancel path as the close button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Cancel).performClick();
        assertCancelled();
    }

    @Test
    public void handPickerSetsTheFingers() throws Exception {
        ExportConfig.setEnrollmentHandSelectionEnabled(true);
        start(IVeridiumSDK.ACTION_ENROLL);
        Dialog picker = ShadowDialog.getLatestDialog();
        // While the picker is shown the capture fragment has not been added.
        assertNull(fragment());
        picker.findViewById(R.id.rl_rightHandOnly).performClick();
        assertFalse(picker.isShowing());
        // Right hand only maps to fingers 2 to 5 in the JSON finger config.
        assertEquals("[2,3,4,5]", new JSONObject(ExportConfig.getFingersConfig()).getJSONArray("fingersToCapture").toString());
        // the capture asks for the right hand
        awaitCapture();
        assertTrue(fragment().usingRightHand);
        endCapture();

        // cancel on the picker ends the activity without a capture
        ShadowDialog.reset();
        start(IVeridiumSDK.ACTION_ENROLL_EXPORT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frame();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(fragment());
    }

    @Test
    public void switchHandDialogDrawsItsSymbolInTheForegroundColour() throws Exception {
        start(IVeridiumSDK.ACTION_AUTHENTICATE);
        awaitCapture();
        // Called directly on the fragment, so the switch-hand dialog appears without a real engine
        // request.
        fragment().handleBlockingUIInstruction(FourFUIInterface.blockingUIInstruction.SWITCH_CAPTURE_TARGET);
        ImageView symbol = ShadowDialog.getLatestDialog().findViewById(R.id.imageView2);
        // The symbol's drawable must be tinted white with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), symbol.getDrawable().getColorFilter());
    }

    @Test
    public void agentModeShowsTheAgentLayout() throws Exception {
        // Agent mode swaps in FourFAgentUIFragment with its own layout; reset in tearDown.
        ExportConfig.setAgentMode(true);
        start(IVeridiumSDK.ACTION_AUTHENTICATE);
        awaitCapture();
        assertTrue(fragment() instanceof FourFAgentUIFragment);
        View view = fragment().getView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.tv_top_bar_text).getVisibility());
        assertTrue(view.findViewById(R.id.tv_instruction_portrait) instanceof TextView);
        // agent capture: the left meter stays hidden
        assertEquals(View.INVISIBLE, view.findViewById(R.id.rl_meterLeft).getVisibility());
        // the texts turned for the agent show whole, as does the turned result box
        assertTurnedWhole(view.findViewById(R.id.tv_instruction));
        assertTurnedWhole(view.findViewById(R.id.tv_tooCloseRight));
        assertTurnedWhole(view.findViewById(R.id.tv_tooFarRight));
        // Dismissing with a failed authentication shows the result dialog, laid out on the next
        // frame.
        fragment().dismiss(FourFUIInterface.FourFFinishReason.FAIL_AUTHENTICATE);
        frame();
        assertTurnedWhole(ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_box));
    }

    /** The view is turned, and drawn turned it stays within its parent (which draws it clipped). */
    private static void assertTurnedWhole(View turned) {
        // Only a rotation of exactly 90 degrees is accepted.
        assertEquals(90f, turned.getRotation(), 0f);
        RectF drawn = new RectF(0, 0, turned.getWidth(), turned.getHeight());
        // The view's matrix includes the rotation about its pivot; a 200×50 view turned about its
        // centre maps to 50×200 around the same centre.
        turned.getMatrix().mapRect(drawn);
        // Moves the mapped box from the view's own coordinates into its parent's.
        drawn.offset(turned.getLeft(), turned.getTop());
        View parent = (View) turned.getParent();
        // One pixel of slack either side allows for rounding; a turned box taller than its parent
        // fails here.
        assertTrue(drawn.toString(), drawn.left > -1 && drawn.top > -1
                && drawn.right < parent.getWidth() + 1 && drawn.bottom < parent.getHeight() + 1);
    }

    @Test
    public void refusedModuleStartEndsTheScreenWithItsMessage() throws Exception {
        // With no loader instance, initializeModule really runs, and the string "licence" fails to
        // decode.
        BehindLicence.set(FourFLoader.class, null, "sInstance", null);
        try {
            new VeridiumSDKFourFInitializer("licence").initializeModule(ctx);
            fail("the 4F licence was accepted");
        } catch (SDKInitializationException e) {
            assertEquals("FourF Failed to init. Code:" + FourFIntegrationWrapper.InitResult.FailLicenceDecode.getCode(), e.getMessage());
        }
        // A refused start leaves no loader for the activity to use.
        assertNull(FourFLoader.getInstance());

        start(IVeridiumSDK.ACTION_AUTHENTICATE);
        // The error dialog appears after the result is set, so the result is checked once it
        // shows.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
        assertEquals("FourF library not initialized", shadowOf(activity).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.drateria_fourf_encountered_error),
                ((TextView) message.findViewById(R.id.tv_smallMessage)).getText().toString());
        message.findViewById(R.id.button_next).performClick();
        // Next on the error dialog is what finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
