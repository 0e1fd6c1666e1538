/*
 * Runs four-finger capture on camera frames and turns the results into finger regions, focus
 * areas, templates and UI callbacks. detectSubjectTemplateMethod feeds each preview frame to
 * FourFIntegrationWrapper and returns a focus rectangle once tracking reports a stabilized stage.
 * digestTemplateMethod sends a full sample for template extraction and liveness checks, while the
 * anonymous native listener moves the two-shot stereo liveness state forward. A java.util.Timer
 * posts MSG_UPDATE_ROIS every 40 ms to a main-looper Handler, so ROI polling and every listener
 * callback run on the UI thread. Flash and torch outcomes are counted in static fields of
 * SimpleCameraImagingSampler and added to SharedPreferences.
 */
package com.drateria.sdk.fourfintegration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.core.biometrics.engine.processing.ModularBiometricProcessor;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;
import com.drateria.sdk.core.help.Clamp;
import com.drateria.sdk.fourf.CaptureConfig;
import com.drateria.sdk.fourf.FourFInterface;
import com.drateria.sdk.imaging.ImagingUtils;
import com.drateria.sdk.imaging.SimpleCameraImagingSampler;
import com.drateria.sdk.imaging.help.CameraHelper;
import com.drateria.sdk.imaging.model.ImageHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FourFProcessor extends ModularBiometricProcessor<ImageHolder, RectF[]> implements FourFInterface, Handler.Callback {
    private static String LOG_TAG = FourFProcessor.class.getName();
    private static final long DEFAULT_STEADY_TIME = 100;
    /**
     * Message codes handled by handleMessage; each dispatch method posts one of them to
     * mUiHandler.
     */
    private static final int PROCESSING_START = 1, PROCESSING_STOP = 2, MSG_UPDATE_ROIS = 3, DIGESTION_COMPLETE = 5, STEREO1_ACCEPTED = 6, LIVENESS_FAIL = 7, ERROR = 8, PASSIVE_LIVENESS_FAIL = 9, SHOW_RETRY_CAPTURE_PROMPT = 10;
    /**
     * Passed to the superclass as the maximum number of digest retries.
     */
    private static final int DEFAULT_MAX_DIGEST_RETRIES = 4;

    /**
     * Offsets inside each group of four ints that the native layer returns for one finger
     * rectangle; exportRois reads them in this order.
     */
    public static final int
            RECT_OFFSET_TOP 	= 0,
            RECT_OFFSET_RIGHT 	= 1,
            RECT_OFFSET_BOTTOM 	= 2,
            RECT_OFFSET_LEFT	= 3;

    /**
     * Set by setupFingerOptimisations and passed by ordinal to processRawSample004, so it must be
     * set before the first digest; the first tracked frame does this.
     */
    private FourFIntegrationWrapper.FingerTarget fingerTarget;
    /**
     * Chosen by setConfig and advanced by onSampleAccepted; it selects the native liveness mode,
     * the hand-guide side and the shifted default focus area.
     */
    private LivenessState mLivenessState = LivenessState.NO_LIVENESS;

    private final IFourFTrackingListener trackingListener;
    private final IFourFProcessingListener mProcessingListener;
    private ISamplingMessageListener mSamplerListener = null;

    private final Context context;
    private boolean mFirstFrameFlag = true;

    private CaptureConfig captureConfig;

    /**
     * Bound to the main looper with this class as callback, so handleMessage runs on the UI thread
     * whichever thread posts the message.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), this);

    private boolean enablePreviewDownsample = false;
    private boolean disableDynamicFocus = false;

    private byte[] resizedImageBuffer;

    /**
     * Registers the processor under the name "4F" with the given timeout, sample count and async
     * flag, and sets the default steady time.
     */
    public FourFProcessor(Context context,
                          long timeoutMilliseconds,
                          int howManyPictures,
                          boolean async,
                          IFourFTrackingListener trackingListener,
                          IFourFProcessingListener processingListener) {
        super("4F", timeoutMilliseconds, howManyPictures, DEFAULT_MAX_DIGEST_RETRIES, async);
        super.setRequiredSteadyTime(DEFAULT_STEADY_TIME);
        Log.d(LOG_TAG, "FourFProcessor construct");
        this.context = context;
        this.trackingListener = trackingListener;
        this.mProcessingListener = processingListener;
    }

    @Override
    public void init() throws BiometricsException {
        // Clearing the flag makes the next preview frame restart native tracking and reapply
        // finger optimisations.
        mFirstFrameFlag = true;
        super.init();
    }

    public void addSampleListener(ISamplingMessageListener mSamplerListener) {
        this.mSamplerListener = mSamplerListener;
    }

    /**
     * If attempts exceed an allowed number it dispatches an error to return back to UI
     * @param attempts
     * @param allowedRetries
     */
    public void doesNumberOfAttemptsExceedAllowedRetries(int attempts, int allowedRetries) {
        if (attempts > allowedRetries) {
            dispatchError();
        }
    }

    /**
     * Helper method to set the FourF config parameters
     * @param inConfig
     */
    public void setConfig(CaptureConfig inConfig) {
        Log.d(LOG_TAG, "FourFProcessor setConfig");
        captureConfig = inConfig;
        switch (captureConfig.getLivenessType()) {
            case NONE:
                if (captureConfig.isStore_image_internally()) {
                    setLivenessMethodID(LivenessState.STORE);
                } else {
                    setLivenessMethodID(LivenessState.NO_LIVENESS);
                }
                break;
            case STEREO_HORZ:
                setLivenessMethodID(LivenessState.STEREO_IMG1);
                break;
            case STEREO_VERT:
                setLivenessMethodID(LivenessState.STEREO_IMG_VERT1);
                break;
        }
        // This runs after the liveness state above is set, so the STEREO_IMG2 shift uses the
        // state chosen by this call.
        updateDefaultFocusRegion(captureConfig.isRightHand());
    }

    /**
     * Passed to processRawSample004, which reports through it whether the sample was accepted or
     * rejected.
     */
    private IFourFNativeProcessingListener listener = new IFourFNativeProcessingListener() {
        @Override
        public void onSampleAccepted() {
            Log.d(LOG_TAG, "Sample accepted");

            // On the first stereo shot, the second shot needs a new state, focus area and
            // hand-guide side, so all three are recomputed before the UI is told to prompt for it.
            if (mLivenessState == FourFInterface.LivenessState.STEREO_IMG1 ||
                    mLivenessState == FourFInterface.LivenessState.STEREO_IMG_VERT1) {
                // change state to  liveness 2
                if (captureConfig.getLivenessType() == FourFInterface.LivenessType.STEREO_VERT) {
                    setLivenessMethodID(FourFInterface.LivenessState.STEREO_IMG_VERT2);
                    // Vertical stereo makes the second shot target index and middle fingers; this
                    // changes the config that later focus and finger setup read.
                    captureConfig.setOptimiseMode(FourFInterface.OptimiseMode.INDEX_MIDDLE);
                } else {
                    setLivenessMethodID(FourFInterface.LivenessState.STEREO_IMG2);
                }

                //update default focus region with new settings
                updateDefaultFocusRegion(captureConfig.isRightHand());
                setupFingerOptimisations();

                SimpleCameraImagingSampler.hasTakenFirstLivenessShot = true;
                dispatchStereo1Accepted();
            } else {
                // Any other accepted sample clears the first-shot marker. The ROI timer is stopped
                // and processing start is sent only for the last sample.
                SimpleCameraImagingSampler.hasTakenFirstLivenessShot = false;
                dispatchProcessingStart();
            }

            //mark the sample as processed and record the success
            updateSuccessFlashModeValues();
        }

        @Override
        public void onSampleRejected() {
            // Each rejection posts a retry prompt and adds one to the persisted flash or torch
            // failure total.
            Log.d(LOG_TAG, "Sample was rejected");
            //dispatch fail so the capture can be retried
            dispatchFailRetryCapturePrompt();

            //persist the number of failures when flash/torch are on
            updateFailFlashModeValues();
        }
    };

    /**
     * Example: with Flash_Fails stored as 3 and flash mode on, the flash counter goes from 0 to 1,
     * the stored value becomes 4, and the counter returns to 0. The total rejection count is not
     * reset here; a success clears it.
     */
    private void updateFailFlashModeValues() {
        //count the capture failures when either Flash or Torch mode is on and add them to the persisted values
        SimpleCameraImagingSampler.sampleProcessed = true;
        SimpleCameraImagingSampler.numberOfRejections++;
        if (SimpleCameraImagingSampler.currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
            SimpleCameraImagingSampler.numberOfFlashRejections++;
        } else if (SimpleCameraImagingSampler.currentFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            SimpleCameraImagingSampler.numberOfTorchRejections++;
        }

        // Restore preferences
        SharedPreferences settings = SimpleCameraImagingSampler.samplerContext.getSharedPreferences("4fTorchAndFlash", 0);
        int Flash_Fails = settings.getInt("Flash_Fails", 0);
        int Torch_Fails = settings.getInt("Torch_Fails", 0);
        // Writes persisted values to the shared preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Flash_Fails", Flash_Fails + SimpleCameraImagingSampler.numberOfFlashRejections);
        editor.commit();
        editor.putInt("Torch_Fails", Torch_Fails + SimpleCameraImagingSampler.numberOfTorchRejections);
        editor.commit();

        //clear temporary value for next capture sequence
        SimpleCameraImagingSampler.numberOfFlashRejections = 0;
        SimpleCameraImagingSampler.numberOfTorchRejections = 0;
    }

    /**
     * Records a successful capture for the current flash mode and resets the rejection count
     */
    private void updateSuccessFlashModeValues() {
        // Only one of the two counters can change, because currentFlashMode is compared to two
        // different constants; in any other mode nothing is written.
        SimpleCameraImagingSampler.sampleProcessed = true;

        //count the successes for either Flash or Torch mode
        SharedPreferences settings = SimpleCameraImagingSampler.samplerContext.getSharedPreferences("4fTorchAndFlash", 0);
        int Flash_Successes = settings.getInt("Flash_Successes", 0);
        int Torch_Successes = settings.getInt("Torch_Successes", 0);
        // Writes persisted values to the shared preferences
        SharedPreferences.Editor editor = settings.edit();

        if (SimpleCameraImagingSampler.currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
            editor.putInt("Flash_Successes", Flash_Successes + 1);
            editor.commit();
        }
        if (SimpleCameraImagingSampler.currentFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            editor.putInt("Torch_Successes", Torch_Successes + 1);
            editor.commit();
        }

        //clear temporary variable for next capture sequence
        SimpleCameraImagingSampler.numberOfRejections = 0;
    }

    /**
     * Reads four rectangles from points[0..15], four ints each in top, right, bottom, left order,
     * and normalizes them. Horizontal values are divided by the height and flipped, vertical
     * values are divided by the width, matching a rotated frame. Example: height 270, width 480,
     * left 54, top 120 gives left 1 - 54/270 = 0.8 and top 120/480 = 0.25, each passed through
     * Clamp.fraClamp.
     */
    protected RectF[] exportRois(int[] points, int previewImageWidth, int previewImageHeight) {
        RectF[] ret = new RectF[4];
        for(int i = 0, j = 0; i < 16; i += 4, j++) {
            int left = points[i + RECT_OFFSET_LEFT];
            int top  = points[i + RECT_OFFSET_TOP];
            int right = points[i + RECT_OFFSET_RIGHT];
            int bottom = points[i + RECT_OFFSET_BOTTOM];

            ret[j] = new RectF(
                    Clamp.fraClamp(1f - (float) left / previewImageHeight),
                    Clamp.fraClamp((float) top / previewImageWidth),
                    Clamp.fraClamp(1f - (float) right / previewImageHeight),
                    Clamp.fraClamp((float) bottom / previewImageWidth)
            );
        }
        return ret;
    }


    /**
     * True from init() until the first preview frame starts native tracking; updateRois does
     * nothing while it is true.
     */
    public boolean isFirstFrameFlag() {
        return mFirstFrameFlag;
    }

    @Override
    public byte[] digestTemplateMethod(ImageHolder inputData) throws BiometricsException {
        byte[] template = null;
        Log.d(LOG_TAG, "Format requested: " + captureConfig.getFormat() + " setting: " + ExportConfig.getConfig());

        // The state is read once into a local so that the whole native call sees a single value.
        LivenessState currentLivenessState = mLivenessState;
        template = FourFIntegrationWrapper.processRawSample004((byte[]) inputData.data,
                captureConfig.isRightHand(),
                inputData.lux,
                listener,
                currentLivenessState.getCode(),
                captureConfig.getFormat().getCode(),
                ExportConfig.getConfig(),
                CameraHelper.getCmSubjectDistanceFromCam(),
                inputData.horz_fov,
                fingerTarget.ordinal()
        );

        // A result longer than one byte is a template and is checked for liveness; a one-byte
        // result holds a status code.
        if (template.length > 1) {
            int livenessResult = FourFIntegrationWrapper.isLiveFormat(template, captureConfig.getFormat().getCode());
            if (livenessResult == LivenessResult.PASS.getCode()) {
                Log.d(LOG_TAG, "Liveness PASS: " + livenessResult);
                Analytics.send(Analytics.Verbosity.DEBUG, "4FE", "liveness", "Passed");
            } else if (livenessResult == LivenessResult.FAIL.getCode()) {
                // Each liveness failure type returns early and posts its own message, so these
                // returns skip the debug save and the digestion-complete and processing-stop
                // messages. A FAIL of any other type carries on like a pass.
                int livenessFailType = FourFIntegrationWrapper.livenessFailType();
                if (livenessFailType == LivenessFailType.COLOR.getCode()) {
                    Log.d(LOG_TAG, "Passive Liveness FAIL: " + livenessResult);
                    Analytics.send(Analytics.Verbosity.DEBUG, "4FE", "liveness", "PassiveA failed");
                    dispatchPassiveLivenessFail();
                    return null;
                } else if (livenessFailType == LivenessFailType.STEREO.getCode()) {
                    Log.d(LOG_TAG, "Liveness FAIL: " + livenessResult);
                    Analytics.send(Analytics.Verbosity.DEBUG, "4FE", "liveness", "Two shot failed");
                    dispatchLivenessFail();
                    return null;
                }
            }
        }

        // Frames of format 5 are not saved as debug images
        if (ExportConfig.getPackDebugInfo() && inputData.format != 5) {
            Log.d(LOG_TAG, "Save debug image");
            saveDebugImage(inputData);
        }

        //UI animations handling
        dispatchDigestTemplateComplete();
        // Processing stop is posted only after the last required sample, the same condition used
        // for processing start.
        if (shouldDispatchProcessingStatus()) {
            dispatchProcessingStop();
        }


        if (template.length == 1) {
            int returnCode = template[0];
            String result = FourFInterface.JNIresult.resolve(returnCode).toString();
            if (returnCode != FourFInterface.JNIresult.SUCCESS.getCode()) {
                Log.e(LOG_TAG, "FourF ERROR Code = " + returnCode);

                Analytics.send(Analytics.Verbosity.ERROR, "4FE", "capture_fail", "jni code:" + result);

                // No ROIs found, focus failure and image-check failure give a null template
                // without an exception, so capture can go on; any other non-success code throws.
                if ((returnCode == FourFInterface.JNIresult.FAIL_NO_ROIS_FOUND.getCode())
                        || (returnCode == FourFInterface.JNIresult.FAIL_FOCUS.getCode())
                        || (returnCode == FourFInterface.JNIresult.FAIL_IMAGE_CHECKS.getCode())) {
                    template = null;
                } else {
                    template = null;
                    throw new BiometricsException("4F template extraction failed", 5);
                }
            }
        }

        return template;
    }

    /**
     * Saves the captured image on disk
     * @param inputData
     */
    private void saveDebugImage(ImageHolder inputData) {
        // Writes the raw sample bytes to a file named with the current milliseconds under a fixed
        // folder of external storage. Open, write and close errors are logged and not rethrown, so
        // a failed save never stops capture.
        Log.d(LOG_TAG, "DEBUG on: Successful consumption: saving image");
        String savePath = "/Veridium/TouchlessID_Export_Demo/Debug/";

        File sdCard = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCard.getAbsolutePath() + savePath);
        saveDir.mkdirs();

        String debug_filename = String.format("TouchlessID_debug_%d.jpg", System.currentTimeMillis());

        File debug_file = new File(saveDir, debug_filename);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(debug_file);
            fos.write((byte[]) inputData.data);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found " + e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while writing file " + e);
        } finally {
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
     * Dispatch processing start
     */

    private void dispatchProcessingStart() {
        // Stopping the ROI timer first keeps tracking overlays from being posted once processing
        // has started.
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
     * True only when the acquired sample count equals the required count; for example required 2
     * and acquired 1 gives false, and acquired 2 gives true.
     */
    private boolean shouldDispatchProcessingStatus() {
        return getRequiredDetailedSamplesCount() - getCurrentlyAcquiredSamplesCount() == 0;
    }

    /**
     * Dispatch processing stop
     */
    private void dispatchProcessingStop() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(PROCESSING_STOP).sendToTarget();
        }
    }

    /**
     * Dispatch error if too many attempts to capture a sample exceed max allowed retries
     */
    private void dispatchError() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(ERROR).sendToTarget();
        }
    }

    /**
     * Dispatch digestion complete
     */
    private void dispatchDigestTemplateComplete() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(DIGESTION_COMPLETE).sendToTarget();
        }
    }

    @Override
    public RectF[] detectSubjectTemplateMethod(ImageHolder inputSample) {
        // The first frame fixes the image size used for ROI normalization and starts the 40 ms ROI
        // polling timer.
        if (!init) {
            init(inputSample);
        }

        if (enablePreviewDownsample) {
            ImagingUtils.downsampleYUVFrame(inputSample, desiredResizeWidth, desiredResizeHeight, resizedImageBuffer);
        }

        // Tracking starts on the first frame because it needs that frame's size and field of view;
        // finger optimisations are applied here so fingerTarget is set before any digest.
        if (mFirstFrameFlag) {
            FourFIntegrationWrapper.startTrackingAndStore(inputSample.width, inputSample.height, inputSample.horz_fov, CameraHelper.getCmSubjectDistanceFromCam());
            setupFingerOptimisations();
            mFirstFrameFlag = false;
        }

        int rotation = inputSample.rotation;

        int[] result = FourFIntegrationWrapper.processSample(inputSample.data, inputSample.width, inputSample.height, captureConfig.isRightHand(), inputSample.lux, inputSample.format, rotation, inputSample.useTorch);

        // Reset on every frame so that a stale focus area is never returned.
        dynamicFocusArea = null;
        if (result != null && result.length == 18){
            int roiStatusCode = result[17];
            if (roiStatusCode == TrackingState.PREVIEW_STAGE_STABILIZED.getCode()) {
                // Normalized with imageWidth and imageHeight from setupImageSize, which are
                // reduced when preview downsampling is on.
                RectF translated = calculateDynamicFocusRegion(exportRois(result, imageWidth, imageHeight));
                dynamicFocusArea = new RectF[1];
                dynamicFocusArea[0] = translated;
            }
        }

        return dynamicFocusArea;
    }

    /**
     * Forwards the tracking state and normalized finger rectangles to the tracking listener;
     * updateRois() calls it on the UI thread.
     */
    protected void updateRois(TrackingState roiStatusCode, RectF[] rois) {
        trackingListener.updateRois(roiStatusCode, rois);
    }

    @Override
    public void uninit() {
        // Cancelling the Timer ends its thread; a cancelled Timer cannot schedule again, so it is
        // set to null and startTimerTask builds a new one.
        if (init) {
            stopTimerTask();
            init = false;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.uninit();
    }

    /**
     * Removing queued MSG_UPDATE_ROIS messages keeps already-posted ticks from updating ROIs after
     * the stop. The Timer itself stays alive for a later restart.
     */
    private void stopTimerTask() {
        if (timerTask != null) {
            mUiHandler.removeMessages(MSG_UPDATE_ROIS);
            timerTask.cancel();
            timerTask = null;
        }
    }

    private Timer timer = new Timer();
    private TimerTask timerTask = null;
    private int imageWidth, imageHeight;
    private int startDelayMS = 0;
    /**
     * Timer period between ROI polls, giving 25 updates per second.
     */
    private int samplePeriodMS = 40; //40ms = 25fps
    /**
     * Target preview size used for the downsampling scale factor and buffer when
     * enablePreviewDownsample is set.
     */
    private int desiredResizeWidth = 480, desiredResizeHeight = 270;
    
    private boolean init = false;

    /**
     * Runs once per init cycle, from the first frame that reaches detectSubjectTemplateMethod.
     */
    private void init(ImageHolder inputSample) {
        init = true;
        setupImageSize(inputSample);
        startTimerTask();
    }

    /**Applies the hand guide restrictions and finger optimisation for the current liveness state and capture config
     * */
    private void setupFingerOptimisations() {
        FourFIntegrationWrapper.HorizontalLivenessState horizontalLivenessState;
        switch (mLivenessState) {
            case STEREO_IMG1:
                horizontalLivenessState = FourFIntegrationWrapper.HorizontalLivenessState.LEFT;
                break;
            case STEREO_IMG2:
                horizontalLivenessState = FourFIntegrationWrapper.HorizontalLivenessState.RIGHT;
                break;
            case STEREO_IMG_VERT1:
            default:
                horizontalLivenessState = FourFIntegrationWrapper.HorizontalLivenessState.NONE;
        }

        switch (captureConfig.getOptimiseMode()) {
            case INDEX_MIDDLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.INDEX_MIDDLE;
                break;

            case RING_LITTLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.RING_LITTLE;
                break;

            // Any optimise mode not listed also lands here.
            case NONE:
            default:
                //For all fingers it sets to middle ring, except for enrolment and auth captures which use an unconstrained target
                CaptureType captureType = captureConfig.getCaptureType();
                
                // Enrolment and authentication captures use an unconstrained target; every other
                // capture type with no optimise mode targets middle and ring.
                if ((captureType == CaptureType.ENROLMENT_ONE|| captureType == CaptureType.ENROLMENT_TWO) || captureType==CaptureType.AUTH ) {
                    fingerTarget = FourFIntegrationWrapper.FingerTarget.ALL_UNCONSTRAINED;
                } else {
                    fingerTarget = FourFIntegrationWrapper.FingerTarget.MIDDLE_RING;
                }

                break;
        }

        FourFIntegrationWrapper.setHandGuideRestrictions(fingerTarget, horizontalLivenessState);
        FourFIntegrationWrapper.setOptimiseFingerMode(captureConfig.getOptimiseMode().getCode());

    }
    
    /**
     * Example: a 1920x1080 frame with a scale factor of 4 gives 480x270; without downsampling the
     * factor stays 1 and the full size is kept.
     */
    private void setupImageSize(ImageHolder inputSample) {
        int scaleFactor = 1;
        if(enablePreviewDownsample) {
            scaleFactor = ImagingUtils.getScaleFactor(inputSample, desiredResizeWidth, desiredResizeHeight);
        }
        imageWidth = inputSample.width / scaleFactor;
        imageHeight = inputSample.height / scaleFactor;

    }

    /**
     * Does nothing if a task is already scheduled, so repeated onResume calls never stack timers.
     * The task only posts a message; the ROI work runs on the UI thread.
     */
    private void startTimerTask() {
        if (timerTask == null) {
            if (timer == null) {
                timer = new Timer();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    mUiHandler.obtainMessage(MSG_UPDATE_ROIS).sendToTarget();
                }
            };
            timer.schedule(timerTask, startDelayMS, samplePeriodMS);
        }
    }

    /**
     * Reused buffer of 18 ints: indices 0 to 15 hold four rectangles and index 17 holds the
     * tracking status.
     */
    private int[] roisBuffer = new int[18];

    private void updateRois() {
        if(!isFirstFrameFlag()) {
            // The wrapper's return value replaces the buffer, so the next poll uses whatever array
            // it returned.
            roisBuffer = FourFIntegrationWrapper.getROIArray(roisBuffer);
            if (roisBuffer != null && roisBuffer.length == 18) {
                int shouldTakePicture = roisBuffer[17];
                TrackingState state = TrackingState.resolve(shouldTakePicture);
                if(state != null) {
                    if (state == TrackingState.PREVIEW_STAGE_FRAME_DIM && mSamplerListener != null) {
                        mSamplerListener.sampleDim();
                    }
                    updateRois(state, exportRois(roisBuffer, imageWidth, imageHeight));
                }
                // Any status other than PREVIEW_STAGE_NORMAL, including one that resolve maps to
                // null, marks ROIs as found for the sampler.
                if (state != TrackingState.PREVIEW_STAGE_NORMAL) {
                    SimpleCameraImagingSampler.roisFound = true;
                   
                }
            }
        }
    }

    /**
     * Stops ROI polling while paused; onResume starts it again if no task exists.
     */
    public void onPause() {
        stopTimerTask();
    }

    public void onResume() {
        startTimerTask();
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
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
            case PASSIVE_LIVENESS_FAIL:
                mProcessingListener.onPassiveLivenessFail();
                break;
            case SHOW_RETRY_CAPTURE_PROMPT:
                mProcessingListener.onRetryCapture();
                break;
            case MSG_UPDATE_ROIS:
                updateRois();
                break;
        }
        return true;
    }

    /**
     * Set by updateDefaultFocusRegion; it decides which way the dynamic focus calculations shift
     * their rectangle.
     */
    boolean focusRightHand = false;
    private RectF defaultFocusArea;
    private final RectF defaultFocusArea_left = new RectF(0.28f, 0.38f, 0.6f, 0.62f);
    private final RectF defaultFocusArea_right = new RectF(0.4f, 0.38f, 0.72f, 0.62f);

    //everything here is normalized from 0 to 1
    private final RectF defaultFocusArea_left_index = new RectF(0.35f, 0.42f, 0.7f, 0.65f);
    private final RectF defaultFocusArea_right_index = new RectF(0.3f, 0.42f, 0.65f, 0.65f);

    private final RectF defaultFocusArea_left_little = new RectF(0.28f, 0.38f, 0.6f, 0.62f);
    private final RectF defaultFocusArea_right_little = new RectF(0.4f, 0.38f, 0.72f, 0.62f);

    /**
     * Written on each preview frame and returned as the current focus area; volatile so other
     * threads see the latest value.
     */
    private volatile RectF[] dynamicFocusArea = null;

    /**
     * Chooses the preset by hand and optimise mode; a mode not listed keeps the previous area. On
     * the second horizontal stereo shot the area moves 0.1 toward the other side. Example: right
     * hand with mode NONE gives 0.4..0.72, shifted to 0.3..0.62.
     */
    public void updateDefaultFocusRegion(boolean isRightHand) {

        if (isRightHand) {

            switch (captureConfig.getOptimiseMode()) {
                case INDEX_MIDDLE:
                    defaultFocusArea = defaultFocusArea_right_index;
                    break;

                case RING_LITTLE:
                    defaultFocusArea = defaultFocusArea_right_little;
                    break;

                case NONE:
                    defaultFocusArea = defaultFocusArea_right;
                    break;
            }

            if (mLivenessState == LivenessState.STEREO_IMG2) {
                // shift a copy so the preset areas stay unchanged
                defaultFocusArea = new RectF(defaultFocusArea);
                defaultFocusArea.left = defaultFocusArea.left - 0.1f;
                defaultFocusArea.right = defaultFocusArea.right - 0.1f;
            }

        } else {

            switch (captureConfig.getOptimiseMode()) {
                case INDEX_MIDDLE:
                    defaultFocusArea = defaultFocusArea_left_index;
                    break;

                case RING_LITTLE:
                    defaultFocusArea = defaultFocusArea_left_little;
                    break;

                case NONE:
                    defaultFocusArea = defaultFocusArea_left;
                    break;
            }

            if (mLivenessState == LivenessState.STEREO_IMG2) {
                // shift a copy so the preset areas stay unchanged
                defaultFocusArea = new RectF(defaultFocusArea);
                defaultFocusArea.left = defaultFocusArea.left + 0.1f;
                defaultFocusArea.right = defaultFocusArea.right + 0.1f;
            }

        }

        focusRightHand = isRightHand;
    }

    /**
     * With dynamic focus disabled the preset area is returned. Each listed optimise mode currently
     * uses the two-finger rectangle, and any other mode gets the preset.
     */
    public RectF calculateDynamicFocusRegion(RectF[] rois) {
        if (disableDynamicFocus) {
            return defaultFocusArea;
        }

        switch (captureConfig.getOptimiseMode()) {
            case INDEX_MIDDLE:
                return calculateDynamicFocusRegion_all_fingers(rois);

            case RING_LITTLE:
                return calculateDynamicFocusRegion_all_fingers(rois);

            case NONE:
                return calculateDynamicFocusRegion_all_fingers(rois);
        }

        return defaultFocusArea;
    }

    /**
     * Moves the index rectangle 10% of its width toward the hand's side and 10% of its height
     * down, clips it to 0..1, and keeps it only if its height is within 0.1..0.25 and its width
     * within 0.2..0.5. Example: right hand with 0.3,0.4,0.6,0.6 becomes 0.33,0.42,0.63,0.62 and is
     * kept.
     */
    public RectF calculateDynamicFocusRegion_index_finger(RectF[] rois) {

        RectF translated =
                new RectF(rois[Finger.INDEX.v()].left, rois[Finger.INDEX.v()].top, rois[Finger.INDEX.v()].right, rois[Finger.INDEX.v()].bottom);

        // A negative size means the edges are inverted, so the preset area is used.
        if (translated.width() < 0 || translated.height() < 0) {
            return defaultFocusArea;
        }


        //Rect shifted horizontally by 10% of width
        float transX = (float) (translated.width() * 0.1f);

        if (focusRightHand) {
            translated.left += transX;
            translated.right += transX;
        } else {
            translated.left -= transX;
            translated.right -= transX;
        }

        //Rect shifted down by 10% of height
        float transY = (float) (translated.height() * 0.1f);
        translated.top += transY;
        translated.bottom += transY;


        if (translated.left < 0) {
            translated.left = 0;
        }
        if (translated.right > 1) {
            translated.right = 1;
        }
        if (translated.top < 0) {
            translated.top = 0;
        }
        if (translated.bottom > 1) {
            translated.bottom = 1;
        }

        if (translated.height() > 0.25 || translated.height() < 0.1) {
            return defaultFocusArea;
        }

        if (translated.width() > 0.5 || translated.width() < 0.2) {
            return defaultFocusArea;
        }


        //If ok use it otherwise return default area
        return translated;
    }

    /**
     * Same shift, clip and size limits as the index-finger version, applied to the little-finger
     * rectangle.
     */
    public RectF calculateDynamicFocusRegion_little_finger(RectF[] rois) {

        RectF translated =
                new RectF(rois[Finger.LITTLE.v()].left, rois[Finger.LITTLE.v()].top, rois[Finger.LITTLE.v()].right, rois[Finger.LITTLE.v()].bottom);

        if (translated.width() < 0 || translated.height() < 0) {
            return defaultFocusArea;
        }


        //Rect shifted horizontally by 10% of width
        float transX = (float) (translated.width() * 0.1f);


        if (focusRightHand) {
            translated.left += transX;
            translated.right += transX;
        } else {
            translated.left -= transX;
            translated.right -= transX;
        }

        float transY = (float) (translated.height() * 0.1f);

        translated.top += transY;
        translated.bottom += transY;


        if (translated.left < 0) {
            translated.left = 0;
        }
        if (translated.right > 1) {
            translated.right = 1;
        }
        if (translated.top < 0) {
            translated.top = 0;
        }
        if (translated.bottom > 1) {
            translated.bottom = 1;
        }

        if (translated.height() > 0.25 || translated.height() < 0.1) {
            return defaultFocusArea;
        }

        if (translated.width() > 0.5 || translated.width() < 0.2) {
            return defaultFocusArea;
        }


        //If ok use it otherwise return default area
        return translated;
    }


    /**
     * Builds a rectangle from the horizontal overlap of the OFFSET_MIJLOCIU and OFFSET_INELAR
     * rectangles, with the top of the first and the bottom of the second. It then shifts the
     * rectangle, trims it and checks its size, falling back to the preset area. Example: lefts 0.2
     * and 0.25, rights 0.6 and 0.55, top 0.3, bottom 0.7, right hand gives 0.295,0.34,0.595,0.66,
     * which is kept.
     */
    public RectF calculateDynamicFocusRegion_all_fingers(RectF[] rois) {
        RectF translated =
                new RectF(Math.max(rois[FourFIntegrationWrapper.OFFSET_MIJLOCIU].left, rois[FourFIntegrationWrapper.OFFSET_INELAR].left),
                        rois[FourFIntegrationWrapper.OFFSET_MIJLOCIU].top,
                        Math.min(rois[FourFIntegrationWrapper.OFFSET_MIJLOCIU].right, rois[FourFIntegrationWrapper.OFFSET_INELAR].right),
                        rois[FourFIntegrationWrapper.OFFSET_INELAR].bottom);

        // Rectangles that do not overlap give a negative width, and the preset area is used.
        if (translated.width() < 0 || translated.height() < 0) {
            return defaultFocusArea;
        }

        float transX = (float) (translated.width() * 0.15f);
        if (focusRightHand) {
            translated.left += transX;
            translated.right += transX;
        } else {
            translated.left -= transX;
            translated.right -= transX;
        }

        // A tall rectangle is trimmed by 10% of its height at both top and bottom, pulling focus
        // toward the middle of the fingers.
        if (translated.height() > 0.3) {
            float corr = (float) (translated.height() * 0.1f);
            translated.top += corr;
            translated.bottom -= corr;
        }

        if (translated.left < 0) {
            translated.left = 0;
        }
        if (translated.right > 1) {
            translated.right = 1;
        }
        if (translated.top < 0) {
            translated.top = 0;
        }
        if (translated.bottom > 1) {
            translated.bottom = 1;
        }

        // Accepted only when both height and width, after clipping, are between 0.1 and 0.6.
        if (translated.height() > 0.6 || translated.height() < 0.1) {
            return defaultFocusArea;
        }

        if (translated.width() > 0.6 || translated.width() < 0.1) {
            return defaultFocusArea;
        }
        return translated;
    }

    /**
     * Sets the state only; callers must run updateDefaultFocusRegion and setupFingerOptimisations
     * afterwards for the change to reach focus and hand guidance.
     */
    public void setLivenessMethodID(LivenessState state) {
        this.mLivenessState = state;
    }

    /**
     * Posted when the first stereo shot is accepted so the UI can prompt for the second shot.
     */
    public void dispatchStereo1Accepted() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(STEREO1_ACCEPTED).sendToTarget();
        }
    }

    /**
     * Posted when the stereo two-shot liveness check fails; the digest returns null.
     */
    public void dispatchLivenessFail() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(LIVENESS_FAIL).sendToTarget();
        }
    }

    /**
     * Posted when the colour liveness check fails; the digest returns null.
     */
    public void dispatchPassiveLivenessFail() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(PASSIVE_LIVENESS_FAIL).sendToTarget();
        }
    }


}
