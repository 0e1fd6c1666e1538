/*
 * Runs thumb or single-finger capture on top of a modular biometric processor. Preview frames go
 * through detectSubjectTemplateMethod, which asks the native wrapper whether the finger fits the
 * guide mask, reports the guide ROIs to the tracking listener and returns a shrunken focus
 * rectangle. Captured frames go through digestTemplateMethod, which extracts a template and turns
 * one-byte native results into a null or an exception. Native callbacks in the inner listener
 * either move the stereo liveness state to its second image or announce that processing can start.
 * Every processing-listener notification is posted as a message code to a main-looper Handler and
 * delivered in handleMessage, while a Timer started on the first preview frame posts periodic
 * ROI-update messages until it is stopped; setConfig must run before any frame arrives.
 */
package com.drateria.sdk.fourfintegration;

import android.content.Context;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.core.biometrics.engine.processing.ModularBiometricProcessor;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;
import com.drateria.sdk.core.help.Clamp;
import com.drateria.sdk.fourf.CaptureConfig;
import com.drateria.sdk.fourf.FourFInterface;
import com.drateria.sdk.imaging.ImagingUtils;
import com.drateria.sdk.imaging.model.ImageHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Takes ImageHolder frames and yields RectF[] focus regions as its detection result; it implements
 * FourFInterface for its state enums and Handler.Callback so that it receives its own posted
 * messages.
 */
public class ThumbProcessor
        extends ModularBiometricProcessor<ImageHolder, RectF[]>
        implements FourFInterface, Handler.Callback {

    private static String LOG_TAG = ThumbProcessor.class.getName();

    /**
     * Current liveness step; the inner listener reads it to tell the first image of a stereo pair
     * from a final sample.
     */
    private FourFInterface.LivenessState mLivenessState = LivenessState.NO_LIVENESS;

    private static final long DEFAULT_STEADY_TIME = 100;
    /**
     * Message codes for mUiHandler: each dispatch method posts one and handleMessage maps it to a
     * listener call, so all codes, including SHOW_RETRY_CAPTURE_PROMPT below, must stay distinct.
     */
    private static final int PROCESSING_START = 1;
    private static final int PROCESSING_STOP = 2;
    private static final int MSG_UPDATE_ROIS = 3;
    private static final int DIGESTION_COMPLETE = 5;
    private static final int STEREO1_ACCEPTED = 6;
    private static final int LIVENESS_FAIL = 7;
    private static final int ERROR = 8;
    /**
     * Must be non-null, since updateRois calls it without a check.
     */
    private final IFourFTrackingListener trackingListener;
    private final IFourFProcessingListener mProcessingListener;
    /**
     * Used here only to resolve guide and mask file paths through HandGuideHelper.
     */
    private final Context context;

    private static final int SHOW_RETRY_CAPTURE_PROMPT = 9;
    /**
     * Passed to the base constructor as the maximum number of digest retries.
     */
    private static final int DEFAULT_MAX_DIGEST_RETRIES = 3;

    private boolean mFirstFrameFlag = true;

    /**
     * Bound to the main looper with this object as callback, so a message posted from a native
     * callback, the Timer thread or the processing thread is handled on the main thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Fixes the processor name and the retry limit for the base class; timeout, picture count and
     * async mode come from the caller.
     */
    public ThumbProcessor(final Context context,
                          long timeoutMilliseconds,
                          int howManyPictures,
                          boolean async,
                          final IFourFTrackingListener trackingListener,
                          final IFourFProcessingListener processingListener) {
        super("4F", timeoutMilliseconds, howManyPictures, DEFAULT_MAX_DIGEST_RETRIES, async);
        super.setRequiredSteadyTime(DEFAULT_STEADY_TIME);
        this.context = context;
        this.trackingListener = trackingListener;
        this.mProcessingListener = processingListener;
    }

    /**
     * Resets the first-frame flag before base setup; separate from the private init(ImageHolder),
     * which runs on the first preview frame.
     */
    @Override
    public void init() throws BiometricsException {
        mFirstFrameFlag = true;
        super.init();
    }

    /**
     * Posts ERROR only when consumed attempts strictly exceed the limit: with maxRetries 3,
     * attempt 3 passes and attempt 4 leads to onAttemptError. The caller learns the outcome only
     * through the listener.
     */
    public void doesNumberOfAttemptsExceedAllowedRetries(final int numberOfConsumedAttempt,
                                                         final int maxRetries) {
        if (numberOfConsumedAttempt > maxRetries) {
            dispatchError();
        }
    }

    /**
     * Null until setConfig; read by both template methods, the inner listener and
     * calculateDynamicFocusRegion.
     */
    private CaptureConfig captureConfig;

    /**
     * Stores the config, records the hand for focus and picks the first liveness state: the first
     * stereo image for horizontal or vertical stereo, otherwise STORE or NO_LIVENESS depending on
     * internal image storage. A liveness type not listed leaves the previous state unchanged.
     */
    public void setConfig(CaptureConfig inConfig) {
        this.captureConfig = inConfig;
        updateDefaultFocusRegion(captureConfig.isRightHand());
        // Set the initial liveness method that we support.
        switch (captureConfig.getLivenessType()) {
            case STEREO_HORZ:
                setLivenessMethodID(LivenessState.STEREO_IMG1);
                break;
            case STEREO_VERT:
                setLivenessMethodID(LivenessState.STEREO_IMG_VERT1);
                break;
            case NONE:
                if(captureConfig.isStore_image_internally())
                    setLivenessMethodID(LivenessState.STORE);
                else
                    setLivenessMethodID(LivenessState.NO_LIVENESS);
                break;
        }
    }

    /**
     * Passed to the native wrapper during digestion; its callbacks run on the digesting thread, so
     * they change state and post messages rather than calling the UI.
     */
    private IFourFNativeProcessingListener listener = new IFourFNativeProcessingListener() {
        @Override
        public void onSampleAccepted() {
            Log.d(LOG_TAG, "Sample accepeted");

            // Any state other than a first stereo image ends the capture: the ROI timer stops and
            // processing start is posted, but only once all required samples are acquired.
            if(mLivenessState!=LivenessState.STEREO_IMG1 && mLivenessState!=LivenessState.STEREO_IMG_VERT1) {
                stopTimerTask();
                dispatchProcessingStart();
            } else {
                // first stereo image digested, instruct the client app to capture the next
                if (captureConfig.getLivenessType() == LivenessType.STEREO_VERT) {
                    setLivenessMethodID(LivenessState.STEREO_IMG_VERT2);
                    captureConfig.setOptimiseMode(OptimiseMode.INDEX_MIDDLE);
                } else {
                    setLivenessMethodID(LivenessState.STEREO_IMG2);
                }
                updateDefaultFocusRegion(captureConfig.isRightHand());
                setupFingerOptimisations();
                dispatchStereo1Accepted();
            }
        }

        @Override
        public void onSampleRejected() {
            Log.d(LOG_TAG, "Sample was rejected");
            dispatchFailRetryCapturePrompt();
        }
    };


    /**
     * Turns the first 16 ints of the native array, four rectangles of four ints laid out by the
     * RECT_OFFSET constants, into four fractional RectF. Axes are swapped and mirrored: horizontal
     * fractions are 1 minus native left or right over the preview height, vertical fractions are
     * native top or bottom over the width. Example: height 720 and left 180 give 1 - 0.25 = 0.75.
     * Each edge then passes through Clamp.fraClamp; because of the mirroring, left can end up
     * greater than right.
     */
    protected RectF[] exportRois(int[] rois,
                                 int previewImageWidth,
                                 int previewImageHeight) {
        float left, right, top, bottom;
        RectF[] ret = new RectF[4];
        for (int inDex = 0, outDex = 0; inDex < 4 * 4; inDex += 4, outDex++) {
            left = rois[inDex + RECT_OFFSET_LEFT];
            top = rois[inDex + RECT_OFFSET_TOP];
            right = rois[inDex + RECT_OFFSET_RIGHT];
            bottom = rois[inDex + RECT_OFFSET_BOTTOM];

            // Swapping of indexes - Java 4F interface vs Native.
            ret[outDex] = new RectF(1.0f - left / previewImageHeight,
                    top / previewImageWidth,
                    1.0f - right / previewImageHeight,
                    bottom / previewImageWidth);

            ret[outDex].left = Clamp.fraClamp(ret[outDex].left);
            ret[outDex].right = Clamp.fraClamp(ret[outDex].right);
            ret[outDex].top = Clamp.fraClamp(ret[outDex].top);
            ret[outDex].bottom = Clamp.fraClamp(ret[outDex].bottom);
        }
        return ret;
    }

    public boolean isFirstFrameFlag() {
        return mFirstFrameFlag;
    }

    /**
     * Target buffer for preview downsampling when enablePreviewDownsample is on.
     */
    private byte[] resizedImageBuffer;

    /**
     * THUMB and INDIVIDUAL_FINGER use the same native call, differing in guide path and a final
     * flag that is true only for the thumb; any other optimise mode skips extraction and returns
     * null. Digestion-complete is posted whenever the wrapper returns, before the result is
     * examined, so it precedes both a null return and an exception.
     */
    @Override
    public byte[] digestTemplateMethod(ImageHolder inputData) throws BiometricsException {
        byte[] template=null;
        Log.d(LOG_TAG, "Format requested: "+ captureConfig.getFormat() + " setting: " + ExportConfig.getConfig());

        if (captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
            template = FourFIntegrationWrapper.processIndividualFingerSampleLive(
                    (byte[]) inputData.data,
                    captureConfig.isRightHand(),
                    inputData.lux,
                    listener,
                    captureConfig.getFormat().getCode(),
                    ExportConfig.getConfig(),
                    inputData.width,
                    inputData.height,
                    HandGuideHelper.getThumbDynamicGuidePath(context),
                    captureConfig.getIndividualFingerCaptured().getCode(),
                    true
            );
        }
        else if (captureConfig.getOptimiseMode() == OptimiseMode.INDIVIDUAL_FINGER) {
            template = FourFIntegrationWrapper.processIndividualFingerSampleLive(
                    (byte[]) inputData.data,
                    captureConfig.isRightHand(),
                    inputData.lux,
                    listener,
                    captureConfig.getFormat().getCode(),
                    ExportConfig.getConfig(),
                    inputData.width,
                    inputData.height,
                    HandGuideHelper.getIndividualFingerDynamicPath(context),
                    captureConfig.getIndividualFingerCaptured().getCode(),
                    false
            );
        }
        dispatchDigestTemplateComplete();

        if (template == null) {
            return null;
        }

        // A one-byte result is a native return code, not a template, and is reported to analytics.
        // No-ROI, focus and image-check failures return null quietly, other failure codes throw
        // BiometricsException with code 5, and a one-byte SUCCESS code is returned as the template
        // itself.
        if (template.length == 1) {
            int returnCode = (int)(template[0]);
            String result = FourFInterface.JNIresult.resolve(returnCode).toString();
            Analytics.send(Analytics.Verbosity.ERROR,
                    "4FE", "error", result);

            if (returnCode != FourFInterface.JNIresult.SUCCESS.getCode()) {
                Log.e(LOG_TAG, "FourF ERROR Code = " + returnCode);
                if(returnCode==FourFInterface.JNIresult.FAIL_NO_ROIS_FOUND.getCode() ||
                        returnCode==FourFInterface.JNIresult.FAIL_FOCUS.getCode() ||
                        returnCode==FourFInterface.JNIresult.FAIL_IMAGE_CHECKS.getCode()) {
                    template=null;
                } else {
                    template = null;
                    throw new BiometricsException(
                            "4F template extraction failed",
                            5);
                }
            }
        } else {
            // A real template may trigger saving the raw frame for debugging, except for frames
            // whose format field is 5.
            if (ExportConfig.getPackDebugInfo()) {
                if (inputData.format != 5)
                    saveDebugImage(inputData);
            }
        }
        return template;
    }

    /**
     * Helper method for saving the file to
     * /Veridium/TouchlessID_Export_Demo/Debug
     * <p>
     * The file is given filename with the current system time, for example:
     * TouchlessID_debug_1476452109103.jpg
     *
     * @param inputData input data to be saved to a file
     */
    private void saveDebugImage(ImageHolder inputData) {
        Log.d(LOG_TAG, "DEBUG on: Successful consumption: saving image");

        String savePath = "/Veridium/TouchlessID_Export_Demo/Debug/";
        File sdCard = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCard.getAbsolutePath() + savePath);
        File debug_file = null;
        String debug_filename;

        // The mkdirs result is ignored; if the directory cannot be made, the open below fails and
        // is logged.
        saveDir.mkdirs();

        debug_filename = String.format("TouchlessID_debug_%d.jpg", System.currentTimeMillis());
        debug_file = new File(saveDir, debug_filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(debug_file);
            fos.write(inputData.data);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found " + e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while writing file " + e);
        } finally {
            // Closing in finally releases the stream even when the write fails.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error while closing stream " + e);
            }
        }
    }

    /**
     * Writes a raw template to a timestamped file in a Thumb directory beside the debug one;
     * failures are logged and swallowed.
     */
    private void saveThumbFromByteArray(byte[] template) {
        String savePath = "/Veridium/TouchlessID_Export_Demo/Thumb/";
        File sdCard = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCard.getAbsolutePath() + savePath);
        saveDir.mkdirs();
        String fileName = String.format("TouchlessID_thumb_%d.txt", System.currentTimeMillis());
        Log.d(LOG_TAG, "Save template with " + fileName);

        Log.d(LOG_TAG, "iop Template byte size to disk: " + template.length);

        File file = new File(saveDir, fileName);
        try {
            FileOutputStream dos = new FileOutputStream(file);
            dos.write(template);
            dos.close();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Failed to write template file");
            ex.printStackTrace();
        }
    }

    /**
     * Posts nothing until the base class reports every required detailed sample acquired. The
     * timer is stopped again here so that it is down before the UI hears of processing; the
     * listener null check happens in handleMessage.
     */
    private void dispatchProcessingStart() {
        if (shouldDispatchProcessingStatus()) {
            stopTimerTask();

            mUiHandler.obtainMessage(PROCESSING_START).sendToTarget();
        }
    }

    private void dispatchFailRetryCapturePrompt() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(SHOW_RETRY_CAPTURE_PROMPT).sendToTarget();
        }
    }

    /**
     * True only when acquired equals required: required 3 and acquired 2 leave 1, giving false; an
     * acquired count above required also gives false.
     */
    private boolean shouldDispatchProcessingStatus() {
        int requiredDetailedSamples = getRequiredDetailedSamplesCount();
        int remainingSamplesToAcquire = requiredDetailedSamples - getCurrentlyAcquiredSamplesCount();
        return remainingSamplesToAcquire == 0;
    }

    private void dispatchProcessingStop() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(PROCESSING_STOP).sendToTarget();
        }
    }

    private void dispatchError() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(ERROR).sendToTarget();
        }
    }

    private void dispatchDigestTemplateComplete() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(DIGESTION_COMPLETE).sendToTarget();
        }
    }

    /**
     * Position of each edge within one four-int native rectangle, read by exportRois; the order is
     * top, right, bottom, left.
     */
    public static final int RECT_OFFSET_TOP = 0;
    public static final int RECT_OFFSET_RIGHT = 1;
    public static final int RECT_OFFSET_BOTTOM = 2;
    public static final int RECT_OFFSET_LEFT = 3;

    /**
     * The first frame after an uninit reruns first-frame setup. The native preview check decides
     * whether the finger fits the mask; modes other than THUMB and INDIVIDUAL_FINGER leave
     * dynamicGuide false. The guide rectangle, read as x, y, width, height from digit_guide_ROI,
     * goes to the tracking listener with a picture-requested or invalid-ROIs state, and a focus
     * region is returned only on a match.
     */
    @Override
    public RectF[] detectSubjectTemplateMethod(ImageHolder inputdata) {

        if (!init) {
            init(inputdata); // setup only once
        }

        if (enablePreviewDownsample) {
            ImagingUtils.downsampleYUVFrame(inputdata, desiredResizeWidth,
                    desiredResizeHeight, resizedImageBuffer);
        }

        int imageFormat = inputdata.format;
        int rotation = inputdata.rotation;
        boolean dynamicGuide = false;

        if (captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
            dynamicGuide = FourFIntegrationWrapper.processPreviewIndividualFinger(
                    inputdata.data,
                    inputdata.width,
                    inputdata.height,
                    imageFormat,
                    rotation,
                    HandGuideHelper.getThumbFinderMaskPath(context),
                    captureConfig.isRightHand()
            );
        } else if (captureConfig.getOptimiseMode() == OptimiseMode.INDIVIDUAL_FINGER) {
            dynamicGuide = FourFIntegrationWrapper.processPreviewIndividualFinger(
                    inputdata.data,
                    inputdata.width,
                    inputdata.height,
                    imageFormat,
                    rotation,
                    HandGuideHelper.getIndividualFingerFinderMaskPath(context),
                    captureConfig.isRightHand()
            );
        }

        // Cleared so that a frame without a match returns null rather than the previous frame's
        // region.
        dynamicFocusArea = null;

        RectF roi = new RectF();
        roi.left = HandGuideHelper.digit_guide_ROI[0];
        roi.top = HandGuideHelper.digit_guide_ROI[1];
        roi.right = roi.left + HandGuideHelper.digit_guide_ROI[2];
        roi.bottom = roi.top + HandGuideHelper.digit_guide_ROI[3];

        RectF[] roisArray = new RectF[4];
        for(int i=0; i<4; i++){
            // All four slots hold the same RectF instance, so changing one changes all.
            roisArray[i] = roi;
        }

        if (dynamicGuide) {
            updateRois(TrackingState.PREVIEW_STAGE_PICTURE_REQUESTED, roisArray);

            // Derive the focus region from a shrunken copy of the guide ROI.
            float scaleROIForFocusRegionFactor = 0.6f;

            // Example for a 0.5 by 0.4 guide: newWidth 0.3, deltaWidth 0.2, newHeight 0.24,
            // deltaHeight 0.16. THUMB trims 0.1 from each side and 0.08 from the top, keeping the
            // bottom, for 0.3 by 0.32; the other mode keeps the left edge, trims 0.1 from the
            // right and 0.08 from top and bottom, for 0.4 by 0.24.
            float newWidth = roi.width() * scaleROIForFocusRegionFactor;
            float deltaWidth = roi.width() - newWidth;
            float newHeight = roi.height() * scaleROIForFocusRegionFactor;
            float deltaHeight = roi.height() - newHeight;
            RectF focusRegionROI = new RectF();

            if (captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
                focusRegionROI.left = roi.left + deltaWidth / 2;
                focusRegionROI.right = roi.right - deltaWidth / 2;
                focusRegionROI.top = roi.top + deltaHeight / 2;
                focusRegionROI.bottom = roi.bottom;
            } else {
                focusRegionROI.left = roi.left;
                focusRegionROI.right = roi.right - deltaWidth / 2;
                focusRegionROI.top = roi.top + deltaHeight / 2;
                focusRegionROI.bottom = roi.bottom - deltaHeight / 2;
            }

            // Stored in the volatile field so that other threads see the new array reference.
            dynamicFocusArea = new RectF[1];
            dynamicFocusArea[0] = focusRegionROI;
        } else {
            updateRois(TrackingState.PREVIEW_STAGE_INVALID_ROIS, roisArray);
        }

        return dynamicFocusArea;
    }

    /**
     * Calls the tracking listener directly on the frame-processing thread, not through the
     * handler.
     */
    protected void updateRois(FourFInterface.TrackingState roiStatusCode, RectF[] rois) {
        trackingListener.updateRois(roiStatusCode, rois);
    }

    /**
     * Stops the timer and clears the flag so that the next preview frame runs first-frame setup
     * again; the base teardown runs in every case.
     */
    @Override
    public void uninit() {
        if (init) { // previously setup
            stopTimerTask();
            init = false;
        }
        super.uninit();
    }

    /**
     * Queued ROI-update messages are removed before the task and timer are cancelled. Guarded by
     * timerTask, so the repeated calls from onPause, uninit and sample acceptance are harmless.
     */
    private void stopTimerTask() {
        if (timerTask != null) {
            mUiHandler.removeMessages(MSG_UPDATE_ROIS);
            timerTask.cancel();
            timerTask = null;
            timer.cancel();
            timer = null;
        }
    }

    private Timer timer = null;
    private TimerTask timerTask = null;
    private int imageWidth;
    private int imageHeight;
    /**
     * The first timer tick comes after startDelayMS, then one every samplePeriodMS.
     */
    private int startDelayMS = 0;
    private int samplePeriodMS = 40; // 25Hz = 40ms
    /**
     * Target preview size for downsampling, used only while enablePreviewDownsample is true.
     */
    private int desiredResizeWidth = 480;
    private int desiredResizeHeight = 270;
    private float sensorAspectRatio;
    private boolean enablePreviewDownsample = false;

    /**
     * Set by the first preview frame and cleared by uninit; unrelated to the base class init().
     */
    private boolean init = false;

    /**
     * Runs once per init cycle, from the first preview frame, which supplies the size and sensor
     * aspect ratio.
     */
    private void init(ImageHolder firstImage) {
        init = true;
        setupImageSize(firstImage);
        startTimerTask();
        setupFingerOptimisations();
        sensorAspectRatio = firstImage.sensorAspectRatio;
    }

    private void setupFingerOptimisations() {
        // Intentionally empty.
    }

    /**
     * Integer division by the scale factor, which is 1 with downsampling off; for example 1920 by
     * 1080 with factor 4 gives 480 by 270.
     */
    private void setupImageSize(ImageHolder firstImage) {
        int scaleFactor = 1;

        if (enablePreviewDownsample) {
            scaleFactor = ImagingUtils.getScaleFactor(firstImage, desiredResizeWidth, desiredResizeHeight);
        }
        imageWidth = firstImage.width / scaleFactor;
        imageHeight = firstImage.height / scaleFactor;
    }

    /**
     * Does nothing while a task exists, so onResume cannot start a second timer. The timer thread
     * only posts a message, and the update itself runs on the main thread.
     */
    private void startTimerTask() {
        if (timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    mUiHandler.obtainMessage(MSG_UPDATE_ROIS).sendToTarget();
                }
            };
            timer.schedule(timerTask, startDelayMS, samplePeriodMS);
        }
    }

    private int[] roisBuffer = new int[18];

    private void updateRois() {
    }

    public void onPause() {
        stopTimerTask();
    }

    /**
     * Restarts the timer even if no preview frame has arrived since the last pause.
     */
    public void onResume() {
        startTimerTask();
    }

    /**
     * Runs on the main thread. PROCESSING_START and PROCESSING_STOP check for a null listener
     * here, while the other codes rely on their dispatch methods posting only when a listener
     * exists. Returning true tells the Handler that the message is handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_ROIS:
                updateRois();
                break;
            case PROCESSING_START:
                if (mProcessingListener != null) {
                    mProcessingListener.onProcessingStartInternal();
                }
                break;
            case PROCESSING_STOP:
                if (mProcessingListener != null) {
                    mProcessingListener.onProcessingStop();
                }
                break;
            case DIGESTION_COMPLETE:
                mProcessingListener.onDigestionComplete();
                break;
            case STEREO1_ACCEPTED:
                mProcessingListener.onStereo1Accepted();
                break;
            case LIVENESS_FAIL:
                mProcessingListener.onLivenessFail();
                break;
            case ERROR:
                mProcessingListener.onAttemptError();
                break;
            case SHOW_RETRY_CAPTURE_PROMPT:
                mProcessingListener.onRetryCapture();
            default:
                break;
        }
        return true;
    }

    /**
     * Set by updateDefaultFocusRegion; picks the direction of the sideways shift in the
     * all-fingers focus calculation.
     */
    boolean focusRightHand = false;
    private RectF defaultFocusArea;
    /**
     * Both defaults are the same centred square, from 0.4 to 0.6 on each axis.
     */
    private final RectF defaultFocusArea_left = new RectF(0.40f, 0.40f, 0.60f, 0.60f);
    private final RectF defaultFocusArea_right = new RectF(0.40f, 0.40f, 0.60f, 0.60f);
    private volatile RectF dynamicFocusArea[] = null;
    /**
     * While true, calculateDynamicFocusRegion returns defaultFocusArea without looking at the
     * finger ROIs.
     */
    private boolean disableDynamicFocus = true;

    /**
     * Records the hand; the default area is the same for either hand.
     */
    public void updateDefaultFocusRegion(boolean Right) {
        defaultFocusArea = defaultFocusArea_right;
        focusRightHand = Right;
    }

    /**
     * In dynamic mode, NONE, INDEX_MIDDLE and RING_LITTLE use the finger-based region and every
     * other mode gets the default. The default is a shared instance, so callers must not modify
     * it.
     */
    public RectF calculateDynamicFocusRegion(RectF[] fingerROIs) {
        if (disableDynamicFocus) {
            return defaultFocusArea;
        } else {
            switch (captureConfig.getOptimiseMode()) {
                case NONE:
                    return calculateDynamicFocusRegion_all_fingers(fingerROIs);
                case INDEX_MIDDLE:
                    return calculateDynamicFocusRegion_all_fingers(fingerROIs);
                case RING_LITTLE:
                    return calculateDynamicFocusRegion_all_fingers(fingerROIs);
                default:
                    // other modes use the default region
                    return defaultFocusArea;
            }
        }
    }

    /**
     * Example: with the MIJLOCIU ROI spanning 0.3 to 0.5 and top 0.2, and INELAR spanning 0.35 to
     * 0.55 with bottom 0.6, the overlap is 0.35 to 0.5 by 0.2 to 0.6. A right-hand shift of 0.0225
     * follows, and since height 0.4 exceeds 0.3, 0.04 is cut from each end, giving 0.24 to 0.56,
     * within the size limits.
     */
    public RectF calculateDynamicFocusRegion_all_fingers(RectF[] fingerROIs) {
        RectF fingerFocusArea;

        fingerFocusArea = new RectF(
                Math.max(fingerROIs[FourFIntegrationWrapper.OFFSET_MIJLOCIU].left, fingerROIs[FourFIntegrationWrapper.OFFSET_INELAR].left),
                fingerROIs[FourFIntegrationWrapper.OFFSET_MIJLOCIU].top,
                Math.min(fingerROIs[FourFIntegrationWrapper.OFFSET_MIJLOCIU].right, fingerROIs[FourFIntegrationWrapper.OFFSET_INELAR].right),
                fingerROIs[FourFIntegrationWrapper.OFFSET_INELAR].bottom
        );

        // Negative width means the two ROIs do not overlap sideways; negative height means the
        // bottom lies above the top.
        if (fingerFocusArea.width() < 0 || fingerFocusArea.height() < 0) {
            // Contains no valid region. Revert to default focus region.
            return defaultFocusArea;
        }

        // Offset the region sideways depending on the hand.
        float transX = 0.15f * fingerFocusArea.width();
        if (focusRightHand) {
            fingerFocusArea.left += transX;
            fingerFocusArea.right += transX;
        } else {
            fingerFocusArea.left -= transX;
            fingerFocusArea.right -= transX;
        }

        if (fingerFocusArea.height() > 0.3) {
            // Shrink tall regions vertically.
            float vertTransX = 0.10f * fingerFocusArea.height();
            fingerFocusArea.top += vertTransX;
            fingerFocusArea.bottom -= vertTransX;
        }

        // Limit the region to the full frame.
        if (fingerFocusArea.left < 0) {
            fingerFocusArea.left = 0;
        }
        if (fingerFocusArea.right > 1) {
            fingerFocusArea.right = 1;
        }
        if (fingerFocusArea.top < 0) {
            fingerFocusArea.top = 0;
        }
        if (fingerFocusArea.bottom > 1) {
            fingerFocusArea.bottom = 1;
        }

        // Revert to default region if the calculated region becomes too big or too small.
        if (fingerFocusArea.height() > 0.6 || fingerFocusArea.height() < 0.1 || fingerFocusArea.width() > 0.6 || fingerFocusArea.width() < 0.1) {
            return defaultFocusArea;
        }

        return fingerFocusArea;
    }

    /**
     * Accepts any state without checks; the inner listener reads it on the next accepted sample.
     */
    public void setLivenessMethodID(FourFInterface.LivenessState in) {
        this.mLivenessState = in;
    }

    /**
     * Posts only when a processing listener exists; the call reaches it later on the main thread.
     */
    public void dispatchStereo1Accepted() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(STEREO1_ACCEPTED).sendToTarget();
        }
    }

    /**
     * Same pattern: posts LIVENESS_FAIL for delivery on the main thread, and only if a processing
     * listener exists.
     */
    public void dispatchLivenessFail() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(LIVENESS_FAIL).sendToTarget();
        }
    }
}
