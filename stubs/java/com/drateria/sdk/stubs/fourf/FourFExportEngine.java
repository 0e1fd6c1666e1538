/*
 * Stand-in for the native 4F engine library libffid_dynamic (cannot be had): the behaviour behind
 * the native methods of com.drateria.sdk.fourfnative.FourFIntegrationWrapper (the 4F export
 * engine), which stubs/native/ffid_dynamic/fourfnative.c forwards to the static methods of the
 * same name here. Only the natives the project calls. init refuses every licence. Tracking reads
 * the light of the preview frames (NV21): a lit frame is a hand in place, and from the second lit
 * frame on the tracking is stabilised. Pictures (JPEG or PNG) give a template of FourFTemplates;
 * Pack and BioMatch compare such templates. Arguments are read as the callers in 011 pass them.
 */
package com.drateria.sdk.stubs.fourf;

import android.content.Context;

import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourfexport.FourFExportInterface;
import com.drateria.sdk.fourfnative.BioMatchResult;
import com.drateria.sdk.fourfnative.IFourFNativeProcessingListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class FourFExportEngine {

    /** Least mean luminance (0..255) of a preview frame with a hand in place. */
    static final int LIT = 48;
    /** Lit preview frames after which the tracking is stabilised. */
    private static final int STEADY_FRAMES = 2;
    /** The four finger boxes as left, top, right, bottom in 0..1 of the preview. */
    private static final float[][] FINGERS = {
            {0.3f, 0.1f, 0.7f, 0.3f}, {0.3f, 0.3f, 0.7f, 0.5f},
            {0.3f, 0.5f, 0.7f, 0.7f}, {0.3f, 0.7f, 0.7f, 0.9f}};
    /** The thumb or single finger guide box: x, y, width, height in 0..1. */
    private static final float[] DIGIT_GUIDE = {0.35f, 0.3f, 0.3f, 0.4f};
    private static final int STORE = FourFExportInterface.LivenessState.STORE.getCode();

    private static int steady;
    private static int livenessSetting;
    private static int[] rois = tracking(FourFExportInterface.TrackingState.PREVIEW_STAGE_NULL, 1, 1);
    /** The picture kept for processStoredImage and processLivenessImage(2). */
    private static byte[] kept;

    private FourFExportEngine() {
    }

    public static String GetVersion() {
        return "1.0.0";
    }

    public static int init(Context context, int captureMode, String path, String licence) {
        return FourFExportInterface.InitResult.FAIL_LICENCE_DECODE.getCode();
    }

    public static synchronized void startTracking(int width, int height, float fov, float distance, String capabilities, int liveness) {
        steady = 0;
        livenessSetting = liveness;
        rois = tracking(FourFExportInterface.TrackingState.PREVIEW_STAGE_NULL, width, height);
    }

    public static void setHandGuideRestrictions(float fov, int width, int height, float distance, int fingerTarget, int horizontalLiveness) {
    }

    public static void setOptimiseFingerMode(int index) {
    }

    /** 16 box values (top, right, bottom, left per finger), one unread, the tracking state. */
    public static synchronized int[] processSample(byte[] frame, int width, int height, boolean rightHand, int lux, int format, int rotation, boolean torch) {
        FourFExportInterface.TrackingState state = FourFExportInterface.TrackingState.PREVIEW_STAGE_FRAME_DIM;
        if (lit(frame, width, height)) {
            state = ++steady >= STEADY_FRAMES ? FourFExportInterface.TrackingState.PREVIEW_STAGE_STABILIZED
                    : FourFExportInterface.TrackingState.PREVIEW_STAGE_NORMAL;
        } else {
            steady = 0;
        }
        rois = tracking(state, width, height);
        return rois.clone();
    }

    public static synchronized int[] getROIArray(int[] buffer) {
        System.arraycopy(rois, 0, buffer, 0, rois.length);
        return buffer;
    }

    public static synchronized boolean processPreviewIndividualFinger(byte[] frame, int width, int height, int format, int rotation, String maskPath, boolean rightHand) {
        steady = lit(frame, width, height) && new File(maskPath).isFile() ? steady + 1 : 0;
        return steady >= STEADY_FRAMES;
    }

    /** The hand picture's template, or a one-byte result code. */
    public static byte[] processRawSample004(byte[] picture, boolean rightHand, int lux, IFourFNativeProcessingListener listener,
                                             int storeCode, int format, String config, float distance, float fov,
                                             int fingerTarget, double focusDistanceCm) {
        int print = (rightHand ? FourFUIInterface.printToCapture.HAND_RIGHT : FourFUIInterface.printToCapture.HAND_LEFT).getCode();
        return sample(picture, print, listener, storeCode == STORE || livenessSetting == FourFExportInterface.LivenessSetting.LIVENESS_ON.getCode());
    }

    /** The thumb or finger picture's template, or a one-byte result code. */
    public static byte[] processIndividualFingerSampleLive(byte[] picture, boolean rightHand, int lux, IFourFNativeProcessingListener listener,
                                                           int format, String config, int width, int height,
                                                           String guidePath, int finger, boolean thumb) {
        int print = thumb || finger < 1 || finger > 10
                ? (rightHand ? FourFUIInterface.printToCapture.THUMB_RIGHT : FourFUIInterface.printToCapture.THUMB_LEFT).getCode()
                : finger;
        return sample(picture, print, listener, false);
    }

    public static byte[] processStoredImage(int format, String config) {
        return keptTemplate();
    }

    public static byte[] processLivenessImage(int format, String config) {
        return keptTemplate();
    }

    public static byte[] processLivenessImage2(int format, String config) {
        return keptTemplate();
    }

    /** PASS for a capture with liveness on, NO_DATA otherwise. */
    public static int isLiveInternal() {
        return (livenessSetting == FourFExportInterface.LivenessSetting.LIVENESS_ON.getCode()
                ? FourFExportInterface.LivenessResult.PASS : FourFExportInterface.LivenessResult.NO_DATA).getCode();
    }

    public static int livenessFailType() {
        return FourFExportInterface.LivenessFailType.NOLIVENESSDATA.getCode();
    }

    public static boolean generateDefaultGuideTargetedToFile(int design, float fov, float screenRatio, float distance, int fingerTarget, int horizontalLiveness, String path) {
        return guide(path);
    }

    /** The guide's height in 0..1 of the view: a 19 cm hand at the distance, in the field of view. */
    public static float queryGuideHeightAsFraction(int design, float fov, float screenRatio, float distance) {
        double view = 2 * distance * Math.tan(Math.toRadians(fov) / 2);
        return view <= 0 ? 0 : (float) Math.min(1, 19 / view);
    }

    /** Writes the digit guide and its finder mask; returns the guide box, empty when unwritten. */
    public static float[] makeIndividualFingerGuide(float fov, float screenRatio, float distance, String guidePath, String maskPath, boolean thumb) {
        synchronized (FourFExportEngine.class) {
            steady = 0;
        }
        return guide(guidePath) && guide(maskPath) ? DIGIT_GUIDE.clone() : new float[0];
    }

    /** One template holding the prints of all the given templates; empty when one is none. */
    public static byte[] Pack(byte[][] templates) {
        byte[] packed = null;
        for (byte[] t : templates) {
            if (FourFTemplates.prints(t) == null) {
                return new byte[0];
            }
            packed = packed == null ? t.clone() : concat(packed, Arrays.copyOfRange(t, 4, t.length));
        }
        return packed == null ? new byte[0] : packed;
    }

    /** The score of the probe against its best print of the packed gallery (one per enrolled capture). */
    public static BioMatchResult BioMatch(byte[] probe, byte[] gallery, BioMatchResult result, boolean isEnroll) {
        float score = FourFTemplates.compare(probe, gallery);
        int[] prints = FourFTemplates.prints(gallery);
        int print = 1 + FourFTemplates.GRID * FourFTemplates.GRID;
        for (int i = 0; prints != null && i < prints.length; i++) {
            byte[] one = concat(Arrays.copyOf(gallery, 4), Arrays.copyOfRange(gallery, 4 + i * print, 4 + (i + 1) * print));
            score = Math.max(score, FourFTemplates.compare(probe, one));
        }
        boolean authorized = score >= FourFTemplates.THRESHOLD;
        result.setErrorNumber(score < 0 ? 1 : 0);
        result.setScore(Math.max(0, score));
        result.setAuthorized(authorized ? 1 : 0);
        result.setUpdatedGallery(authorized ? FourFTemplates.adapt(gallery, probe) : gallery);
        return result;
    }

    private static byte[] sample(byte[] picture, int print, IFourFNativeProcessingListener listener, boolean keep) {
        if (picture == null || picture.length == 0) {
            return new byte[]{(byte) FourFExportInterface.JNIresult.ERROR_IMAGE_RETRIEVAL_FAILED.getCode()};
        }
        byte[] grid = FourFTemplates.grid(picture);
        if (grid == null) {
            listener.onSampleRejected();
            return new byte[]{(byte) FourFExportInterface.JNIresult.ERROR_READING_FILE.getCode()};
        }
        listener.onSampleAccepted();
        synchronized (FourFExportEngine.class) {
            steady = 0;
            if (keep) {
                kept = picture;
            }
        }
        return FourFTemplates.template(new int[]{print}, new byte[][]{grid});
    }

    private static synchronized byte[] keptTemplate() {
        byte[] grid = FourFTemplates.grid(kept);
        return grid == null ? new byte[]{(byte) FourFExportInterface.JNIresult.ERROR_IMAGE_RETRIEVAL_FAILED.getCode()}
                : FourFTemplates.template(new int[]{FourFUIInterface.printToCapture.HAND_RIGHT.getCode()}, new byte[][]{grid});
    }

    /** Whether the mean of the luminance plane of an NV21 frame shows a lit hand. */
    private static boolean lit(byte[] frame, int width, int height) {
        int size = width * height;
        if (frame == null || size <= 0 || frame.length < size) {
            return false;
        }
        long sum = 0;
        int step = Math.max(1, size / 65536);
        int n = 0;
        for (int i = 0; i < size; i += step, n++) {
            sum += frame[i] & 255;
        }
        return sum / n >= LIT;
    }

    private static int[] tracking(FourFExportInterface.TrackingState state, int width, int height) {
        int[] data = new int[18];
        if (state != FourFExportInterface.TrackingState.PREVIEW_STAGE_NULL
                && state != FourFExportInterface.TrackingState.PREVIEW_STAGE_FRAME_DIM) {
            for (int i = 0; i < 4; i++) {
                float[] box = FINGERS[i];
                data[4 * i] = Math.round(box[1] * width);
                data[4 * i + 1] = Math.round((1 - box[2]) * height);
                data[4 * i + 2] = Math.round(box[3] * width);
                data[4 * i + 3] = Math.round((1 - box[0]) * height);
            }
        }
        data[17] = state.getCode();
        return data;
    }

    /** Writes a guide picture (PNG, a light hand outline on clear ground) to the path. */
    private static boolean guide(String path) {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean edge = x == 10 || x == 49 || y == 10 || y == 79;
                image.setRGB(x, y, edge ? 0xffe0e0e0 : 0);
            }
        }
        try {
            return ImageIO.write(image, "png", new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
