/*
 * Stand-in for the native 4F engine library libffid_dynamic (cannot be had): the behaviour behind
 * the native methods of com.drateria.sdk.fourf.FourFIntegrationWrapper, FourFUIIntegrationWrapper
 * and camera.FourFCameraIntegrationWrapper, which stubs/native/ffid_dynamic/fourf.c forwards to
 * the static methods of the same name here. It refuses every licence. enroll, authenticate and
 * doExport run a capture on a thread of their own through the registered camera and UI and answer
 * with a template of the full frames the camera sent (FourFTemplates); bioMatch compares two.
 */
package com.drateria.sdk.stubs.fourf;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.drateria.sdk.fourf.FourFIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.FourFUIWrapper;
import com.drateria.sdk.fourf.PlatformLoggerConnector;
import com.drateria.sdk.fourf.ResponseCallbacks;
import com.drateria.sdk.fourf.ResponseCallbacks.FailureCallbackReason;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.imagingcore.model.ImagePlane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FourFEngine {

    private static final int HAND_RIGHT = FourFUIInterface.printToCapture.HAND_RIGHT.getCode();
    private static final int HAND_LEFT = FourFUIInterface.printToCapture.HAND_LEFT.getCode();
    private static final int THUMB_RIGHT = FourFUIInterface.printToCapture.THUMB_RIGHT.getCode();
    private static final int THUMB_LEFT = FourFUIInterface.printToCapture.THUMB_LEFT.getCode();
    /** Export formats made (IBiometricFormats.TemplateFormat codes): the template itself, JSON. */
    private static final int FORMAT_TEMPLATE = 0, FORMAT_JSON = 4;
    /** Where the prints are to be placed, as x, y, width, height in 0..1 of the camera frame. */
    private static final float[] TARGET = {0.3f, 0.1f, 0.4f, 0.8f};
    /** Preview frames the tracking waits for before it asks for a picture. */
    private static final int STEADY_FRAMES = 2;
    private static final int LARGEST_PREVIEW = 1920 * 1080;
    private static final float FOCUS_CM = 12f;

    private static IFourFCamera camera;
    private static FourFUIWrapper gui;
    private static PlatformLoggerConnector logger;
    /** The capture that the UI and camera natives reach. */
    private static volatile Flow flow;

    private FourFEngine() {
    }

    public static int initNative(String license, Context app) {
        return FourFIntegrationWrapper.InitResult.FailLicenceDecode.getCode();
    }

    /** No init ever succeeds, so there is nothing to shut down. */
    public static int shutdownNative() {
        return FourFIntegrationWrapper.ShutdownResult.Fail_TooManyShutdowns.getCode();
    }

    public static void registerCamera(IFourFCamera c) {
        camera = c;
    }

    public static void registerGui(FourFUIWrapper ui) {
        gui = ui;
    }

    public static void registerExternalLogger(PlatformLoggerConnector plc) {
        logger = plc;
    }

    public static void enroll(String json, ResponseCallbacks rc) {
        start(json, rc);
    }

    public static void authenticate(String json, ResponseCallbacks rc) {
        start(json, rc);
    }

    public static void doExport(String json, ResponseCallbacks rc) {
        start(json, rc);
    }

    public static FourFIntegrationWrapper.BioMatchRes bioMatch(byte[] probe, byte[] gallery) {
        float score = FourFTemplates.compare(probe, gallery);
        if (score < 0) {
            return new FourFIntegrationWrapper.BioMatchRes(false, 1, 0f, gallery == null ? new byte[0] : gallery);
        }
        boolean authorized = score >= FourFTemplates.THRESHOLD;
        return new FourFIntegrationWrapper.BioMatchRes(authorized, 0, score,
                authorized ? FourFTemplates.adapt(gallery, probe) : gallery);
    }

    public static String version() {
        return "1.0.0";
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isLoggingBuild() {
        return false;
    }

    /** The prints a template holds, as JSON, or null for bytes that are no template. */
    public static String getVectorMetadata(byte[] ffid) {
        int[] prints = FourFTemplates.prints(ffid);
        if (prints == null) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (int p : prints) {
            list.put(p);
        }
        return "{\"prints\":" + list + "}";
    }

    public static void requestCancel() {
        signal(f -> f.cancel = true);
    }

    public static void requestSwitchHand() {
        signal(f -> f.switchHand = true);
    }

    public static void requestHelp() {
        signal(f -> f.help = true);
    }

    public static void handledBlockingUIInstructionWithAction(int action) {
        signal(f -> f.action = action);
    }

    /** The finger boxes (x, y, width, height in 0..1) and a trailing distance value, 0 when right. */
    public static float[] getRealTimeInfo() {
        float[] info = new float[17];
        Flow f = flow;
        if (f != null) {
            synchronized (f) {
                if (f.frames > 0) {
                    boolean thumb = f.print == THUMB_LEFT || f.print == THUMB_RIGHT;
                    for (int i = 0; i < (thumb ? 1 : 4); i++) {
                        info[4 * i] = TARGET[0];
                        info[4 * i + 1] = TARGET[1] + i * TARGET[3] / 4;
                        info[4 * i + 2] = TARGET[2];
                        info[4 * i + 3] = thumb ? TARGET[3] : TARGET[3] / 4;
                    }
                }
            }
        }
        return info;
    }

    public static void processPreviewFrame(byte[] frame) {
        signal(f -> f.frames++);
    }

    public static void sendFullFrame(byte[] frame, float focusDistance) {
        signal(f -> f.full = frame);
    }

    public static void processCamera2PreviewFrame(ImagePlane[] planes, float focusDistance) {
        signal(f -> f.frames++);
    }

    public static void processCamera2FocusSweepFrame(ImagePlane[] planes, float focusDistance) {
        signal(f -> f.frames++);
    }

    public static void fatalError() {
        signal(f -> f.fatal = true);
    }

    private interface Change {
        void apply(Flow f);
    }

    private static void signal(Change change) {
        Flow f = flow;
        if (f != null) {
            synchronized (f) {
                change.apply(f);
                f.notifyAll();
            }
        }
    }

    /** A new capture cancels the one still running. */
    private static void start(String json, ResponseCallbacks rc) {
        signal(f -> f.cancel = true);
        Flow f = new Flow(json, rc, camera, gui);
        flow = f;
        Thread thread = new Thread(f, "FourFEngine");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends a capture with a FailureCallbackReason code. */
    private static final class Stop extends Exception {
        final int reason;

        Stop(FailureCallbackReason reason) {
            this.reason = reason.getCode();
        }
    }

    private interface Condition {
        boolean met(Flow f);
    }

    private static final class Flow implements Runnable {
        private final String json;
        private final ResponseCallbacks rc;
        private final IFourFCamera cam;
        private final FourFUIWrapper ui;
        // set by the natives above, guarded by this
        boolean cancel, fatal, help, switchHand;
        int action = -1, frames, print;
        byte[] full;
        // the flow thread's own
        private long deadline;
        private boolean blocking;

        Flow(String json, ResponseCallbacks rc, IFourFCamera cam, FourFUIWrapper ui) {
            this.json = json;
            this.rc = rc;
            this.cam = cam;
            this.ui = ui;
        }

        @Override
        public void run() {
            byte[][] result = null;
            int reason = FailureCallbackReason.EXCEPTION.getCode();
            try {
                result = capture(new JSONObject(json));
            } catch (Stop e) {
                reason = e.reason;
            } catch (JSONException e) {
                reason = FailureCallbackReason.BAD_CONFIG.getCode();
            } catch (InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
            if (flow == this) {
                flow = null;
            }
            if (result != null) {
                rc.onSuccess(result);
            } else {
                rc.onFailure(reason);
            }
        }

        private byte[][] capture(JSONObject config) throws Stop, JSONException, InterruptedException {
            boolean export = config.optBoolean("isExport");
            int format = config.optInt("exportFormat", FORMAT_JSON);
            if (cam == null || ui == null || (export && format != FORMAT_TEMPLATE && format != FORMAT_JSON)) {
                throw new Stop(FailureCallbackReason.BAD_CONFIG);
            }
            JSONObject timeout = config.optJSONObject("timeoutConfig");
            if (timeout != null && timeout.optBoolean("enabled")) {
                deadline = SystemClock.uptimeMillis() + 1000L * timeout.optInt("time_seconds");
            }
            JSONObject fingers = config.optJSONObject("fingerSelection");
            int[] prints = prints(fingers == null ? null : fingers.optJSONArray("fingersToCapture"));
            boolean canSwitch = fingers != null && fingers.optBoolean("canSwitch");
            JSONObject features = config.optJSONObject("features");
            boolean agent = features != null && features.optBoolean("isAgentMode");

            byte[][] grids = new byte[prints.length][];
            boolean previewing = false;
            try {
                cam.openCamera();
                check();
                int[] preview = pick(cam.getPreviewResolutionList(), LARGEST_PREVIEW);
                int[] full = pick(cam.getFullResolutionList(), Integer.MAX_VALUE);
                cam.setPreviewResolution(preview[0], preview[1]);
                ui.setPreviewResolution(preview[0], preview[1]);
                cam.setFullResolution(full[0], full[1]);
                cam.completeInit();
                check();
                // the camera works out the orientation of its pictures here
                cam.getRotation();
                ui.onRealTimeUIUpdatesStart();
                cam.startPreviewFrames();
                previewing = true;
                for (int i = 0; i < prints.length; i++) {
                    prints[i] = track(prints[i], canSwitch, agent, i > 0);
                    grids[i] = picture();
                }
            } finally {
                ui.onRealTimeUIUpdatesStop();
                if (previewing) {
                    cam.stopPreviewFrames();
                }
                cam.closeCamera();
            }

            byte[] template = FourFTemplates.template(prints, grids);
            if (!export) {
                return new byte[][]{template};
            }
            byte[] exported = template;
            if (format == FORMAT_JSON) {
                JSONArray list = new JSONArray();
                for (int p : prints) {
                    list.put(p);
                }
                exported = new JSONObject().put("prints", list)
                        .put("template", Base64.encodeToString(template, Base64.NO_WRAP))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
            return config.optBoolean("isEnroll") ? new byte[][]{template, exported} : new byte[][]{exported};
        }

        /** One print per hand or thumb among the finger codes (ExportConfig.FingerID). */
        private int[] prints(JSONArray fingerCodes) {
            List<Integer> prints = new ArrayList<>();
            for (int i = 0; fingerCodes != null && i < fingerCodes.length(); i++) {
                int code = fingerCodes.optInt(i);
                int print = code == 1 || code == 6 ? code : code >= 2 && code <= 5 ? HAND_RIGHT : HAND_LEFT;
                if (!prints.contains(print)) {
                    prints.add(print);
                }
            }
            if (prints.isEmpty()) {
                prints.add(HAND_LEFT);
            }
            int[] result = new int[prints.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = prints.get(i);
            }
            return result;
        }

        /** The largest width, height pair of a camera's list whose area is at most largest. */
        private int[] pick(int[] sizes, int largest) throws Stop {
            int[] best = null;
            for (int i = 0; i + 1 < sizes.length; i += 2) {
                long area = (long) sizes[i] * sizes[i + 1];
                if (area <= largest && (best == null || area > (long) best[0] * best[1])) {
                    best = new int[]{sizes[i], sizes[i + 1]};
                }
            }
            if (best == null) {
                throw new Stop(FailureCallbackReason.EXCEPTION);
            }
            return best;
        }

        /** Configures the UI for the print to capture; returns whether the user may switch hands. */
        private boolean configure(int target, boolean canSwitch, boolean agent) {
            boolean hand = target == HAND_LEFT || target == HAND_RIGHT;
            FourFUIInterface.captureMode mode = hand
                    ? (agent ? FourFUIInterface.captureMode.AgentHand : FourFUIInterface.captureMode.Hand)
                    : (agent ? FourFUIInterface.captureMode.AgentFinger : FourFUIInterface.captureMode.Thumb);
            ui.configureUI(mode.getCode(), target, TARGET[0], TARGET[1], TARGET[2], TARGET[3], canSwitch && hand);
            return canSwitch && hand;
        }

        /**
         * Shows the print to capture and waits for steady preview frames; returns the print. A
         * print after the first is asked for with the switch prompt, which names the print the UI
         * is configured for.
         */
        private int track(int target, boolean canSwitch, boolean agent, boolean next) throws Stop, InterruptedException {
            boolean switchable = configure(target, canSwitch, agent);
            if (next) {
                block(FourFUIInterface.blockingUIInstruction.SWITCH_CAPTURE_TARGET);
            }
            while (true) {
                synchronized (this) {
                    print = target;
                    frames = 0;
                    switchHand = false;
                }
                ui.handleUIInstruction(FourFUIInterface.uiInstruction.Wait.getCode());
                await(f -> f.frames >= STEADY_FRAMES || (switchable && f.switchHand));
                synchronized (this) {
                    if (!switchHand || !switchable) {
                        break;
                    }
                }
                target = target == HAND_LEFT ? HAND_RIGHT : HAND_LEFT;
                configure(target, canSwitch, agent);
            }
            ui.handleUIInstruction(FourFUIInterface.uiInstruction.Yes.getCode());
            return target;
        }

        /** Takes pictures until one is a usable frame, and returns its grid. */
        private byte[] picture() throws Stop, InterruptedException {
            cam.setExposureRegion(TARGET[0], TARGET[1], TARGET[2], TARGET[3]);
            ui.handleUIInstruction(FourFUIInterface.uiInstruction.ImageRequestedWaiting.getCode());
            while (true) {
                synchronized (this) {
                    full = null;
                }
                ui.onTakePictureStart();
                try {
                    if (cam.getManualFocusCapable() && !cam.getAutoFocusReliable()) {
                        cam.takePictureFixedFocus(FOCUS_CM);
                    } else {
                        cam.takePicture();
                    }
                    await(f -> f.full != null);
                } finally {
                    ui.onTakePictureStop();
                }
                ui.onProcessingStart();
                byte[] grid = FourFTemplates.grid(full);
                ui.onProcessingStop();
                if (grid != null) {
                    ui.onImageAcceptance();
                    return grid;
                }
                ui.onImageRejection();
            }
        }

        /** Shows a blocking instruction and waits for the user's action; CANCEL ends the capture. */
        private void block(FourFUIInterface.blockingUIInstruction instruction) throws Stop, InterruptedException {
            synchronized (this) {
                action = -1;
            }
            blocking = true;
            try {
                ui.handleBlockingUIInstruction(instruction.getCode());
                await(f -> f.action >= 0);
            } finally {
                blocking = false;
            }
            if (action == FourFUIInterface.UserAction.CANCEL.getCode()) {
                throw new Stop(FailureCallbackReason.CANCEL);
            }
        }

        private void check() throws Stop, InterruptedException {
            await(f -> true);
        }

        /**
         * Waits until the condition holds, showing the help the UI asks for meanwhile. Ends the
         * capture on cancel, on a camera error and when the configured time is up.
         */
        private void await(Condition condition) throws Stop, InterruptedException {
            while (true) {
                synchronized (this) {
                    if (cancel) {
                        throw new Stop(FailureCallbackReason.CANCEL);
                    }
                    if (fatal) {
                        throw new Stop(FailureCallbackReason.EXCEPTION);
                    }
                    if (deadline != 0 && SystemClock.uptimeMillis() >= deadline) {
                        throw new Stop(FailureCallbackReason.TIMEOUT);
                    }
                    if (condition.met(this)) {
                        return;
                    }
                    if (!help || blocking) {
                        wait(10);
                        continue;
                    }
                    help = false;
                }
                block(FourFUIInterface.blockingUIInstruction.DISPLAY_HELP);
            }
        }
    }
}
