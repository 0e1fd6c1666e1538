/*
 * JNI bridge to the native 4F libraries, which the static initializer loads before any native
 * method can run. Nearly every method is a native declaration. The Java side caches the preview
 * size, horizontal FOV and hand distance given to startTrackingAndStore so that
 * setHandGuideRestrictions can resend them, which means tracking must be started that way before
 * restrictions are set. The FingerTarget and HorizontalLivenessState enums cross to native code as
 * ordinals, and registerPlatformLogger wraps a fresh PlatformLoggerConnector for the native side.
 */
package com.drateria.sdk.fourfnative;

import android.content.Context;

import com.drateria.sdk.fourf.PlatformLoggerConnector;

public class FourFIntegrationWrapper {

    public static int OFFSET_ARATATOR = 0;
    public static int OFFSET_MIDDLE = 1;
    public static int OFFSET_RING = 2;
    public static int OFFSET_MIC = 3;

    /**
     * Written only by startTrackingAndStore and read only by setHandGuideRestrictions; these stay
     * zero until tracking is first started through the storing method.
     */
    private static int _previewWidth, _previewHeight;
    /**
     * Starts explicitly at zero, the value the assertion in setHandGuideRestrictions treats as
     * never stored.
     */
    private static float _horz_fov = 0f;
    private static float _hand_dist;
    public static byte[] lastAuthVector;

    public static native boolean isDebugMode();

    static {
        // The shared C++ runtime is loaded before ffid_dynamic. If either load fails, class
        // initialisation fails with that error, and later uses of the class throw
        // NoClassDefFoundError.
        System.loadLibrary("c++_shared");
        System.loadLibrary("ffid_dynamic");
    }

    public static native String GetVersion();

    /**
     * Returns a raw status code that FourFLoader maps to an InitResult; FourFLoader calls it with
     * the application context and a resource folder path.
     */
    public static native int init(Context context, int captureMode, String path, String licence);

    /**
     * Stores the tracking parameters before starting, so later guide restrictions use the same
     * preview size, FOV and hand distance. The device capabilities (JSON) and the liveness setting
     * code are only passed on to the native start.
     */
    public static void startTrackingAndStore(int previewWidth, int previewHeight, float horz_fov, float hand_dist, String deviceCapabilities, int livenessSetting) {
        _previewWidth = previewWidth;
        _previewHeight = previewHeight;
        _horz_fov = horz_fov;
        _hand_dist = hand_dist;

        startTracking(previewWidth, previewHeight, horz_fov, hand_dist, deviceCapabilities, livenessSetting);
    }

    public static native void startTracking(int previewWidth, int previewHeight, float horz_fov, float hand_dist, String deviceCapabilities, int livenessSetting);

    public static native int[] processSample(byte[] bytes, int width, int height, boolean isPortraitMode, int rotation, int option, int format, boolean is_fov_sufficient);

    public static native int[] getROIArray(int[] boxPositionbuf);

    public static native byte[] processRawSample(byte[] sampleData, boolean allFingers, int identificationBlob, IFourFNativeProcessingListener listener);

    public static native byte[] processRawSample004(byte[] sampleData, boolean allFingers, int identificationBlob, IFourFNativeProcessingListener listener, int previewWidth, int previewHeight, String resourceFolder, float fov, float handDist, int optimiseForIndex, double focusDistanceCm);

    public static native boolean processPreviewIndividualFinger(byte[] bitmapToBeProcessed, int previewWidth, int previewHeight, int fov, int isFlipped, String resourceFolder, boolean isOptimisedForIndex);

    public static native byte[] processIndividualFingerSample(byte[] sampleData, boolean allFingers, int identificationBlob, IFourFNativeProcessingListener listener);
    public static native byte[] processIndividualFingerSampleLive(byte[] sampleData, boolean allFingers, int identificationBlob, IFourFNativeProcessingListener listener, int previewWidth, String resourcesFolder, int previewHeight, int rotation, String fingerFile, int fingerID,boolean isSwapped);

    public static native byte[] processStoredImage(int identificationBlob, String path);
    public static native byte[] processLivenessImage(int identificationBlob, String path);
    public static native byte[] processLivenessImage2(int identificationBlob, String path);

    public static native void purge();

    /**
     * A new connector is created on each call; FourFLoader calls this once, after a successful
     * init.
     */
    public static void registerPlatformLogger() {
        PlatformLoggerConnector plc = new PlatformLoggerConnector();
        registerPlatformLogger(plc);
    }

    public static native void registerPlatformLogger(PlatformLoggerConnector plc);

    /**
     * Sent to native code by ordinal, so the declaration order is the contract: ALL_UNCONSTRAINED
     * is 0, INDEX is 2, INDEX_MIDDLE is 3 and INVALID is 9. Reordering or inserting values changes
     * the codes the native side receives.
     */
    public enum FingerTarget {
        ALL_UNCONSTRAINED,
        ALL_CONSTRAINED,
        INDEX,
        INDEX_MIDDLE,
        MIDDLE,
        MIDDLE_RING,
        RING,
        RING_LITTLE,
        LITTLE,
        INVALID
    }

    public static native boolean getValuedFeedbackArray(int[] feedbackBuf);

    /**
     * Also sent by ordinal: NONE is 0, LEFT is 1 and RIGHT is 2.
     */
    public enum HorizontalLivenessState {
        NONE,
        LEFT,
        RIGHT
    }

    public static void setHandGuideRestrictions(FingerTarget fingerTarget, HorizontalLivenessState horizontalLivenessState) {
        // Evaluated only when Java assertions are enabled; it states the precondition that
        // startTrackingAndStore has run with a positive FOV.
        assert (_horz_fov > 0);
        // Example: after startTrackingAndStore(1280, 720, 60.0f, 30.0f, ...), calling this with
        // MIDDLE_RING and RIGHT sends 60.0, 1280, 720, 30.0, 5 and 2.
        setHandGuideRestrictions(_horz_fov, _previewWidth, _previewHeight, _hand_dist, fingerTarget.ordinal(), horizontalLivenessState.ordinal());
    }

    /**
     * Private, so callers reach it only through the enum overload, which supplies the cached
     * tracking values.
     */
    private static native void setHandGuideRestrictions(float fov, int previewWidth, int previewHeight, float hand_dist, int fingerTarget, int horizontalLivenessState);

    public static native void setOptimiseFingerMode(int index);

    public static native boolean generateDefaultGuideTargetedToFile(int fingerTarget, float fov, float hand_dist, float resolutionFactor, int imageWidth, int imageHeight, String fileName);

    public static native float queryGuideHeightAsFraction(int fingerTarget, float fov, float hand_dist, float resolutionFactor);

    public static native float[] makeIndividualFingerGuide(float fov, float hand_dist, float preview, String folder, String storagePath, boolean isOptimisedForIndex);
    public static native boolean generateCustomFingersTemplate(byte[] cloneBitmap, boolean isOptimisedForIndex, int version, String writablefolder, String storagePath);

    public static native void shutdown();

    public static native byte[] Pack(byte[][] image_steam);

    public static native BioMatchResult BioMatch(byte[] ansi_data, byte[] fingerprint, BioMatchResult matchResult, boolean is_enroll);

    public static native int Init(String resourcePath);

    public static native int isLive(byte[] sampleData);

    public static native int isLiveInternal();

    public static native int isLiveFormat(byte[] sampleData, int format);

    public static native int livenessFailType();

    public static native byte[] SetPersonInfo2AnsiArray(byte[] fingerPrintData, String fingerPrintLocation, String name, String sex);

    public static native byte[] JoinExportData(byte[] guide, byte[] export, int processNISTtype4_0);

    public static native byte[] MergeExportData(byte[] export1, byte[] export2, int processNISTtype4_0);
}
