/*
 * Runs a single-digit capture, for a thumb or one individual finger, on top of a modular biometric
 * processor. Preview frames go through detectSubjectTemplateMethod, which asks the native wrapper
 * whether a digit is in place, reports guide ROIs to the tracking listener and returns a focus
 * region. The digest step passes the chosen frame to the native wrapper to extract a template.
 * Native callbacks and digest results become messages posted to a main-looper Handler whose
 * callback is this class, so processing-listener calls run on the UI thread. setConfig must run
 * before any frame is processed, because both paths dereference captureConfig.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.fourfexport.CaptureConfig;
import com.drateria.sdk.fourfexport.FourFExportInterface;
import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.fourfnative.IFourFNativeProcessingListener;
import com.drateria.sdk.imagingcore.help.ImagingUtils;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.help.Clamp;

import java.util.Timer;
import java.util.TimerTask;

public class ThumbProcessor extends ModularBiometricProcessor<ImageHolder, RectF[]> implements FourFExportInterface, Handler.Callback {
    private static String LOG_TAG = ThumbProcessor.class.getName();

    /**
     * Message codes posted to mUiHandler and dispatched in handleMessage.
     */
    private static final int PROCESSING_START   = 1;
    private static final int PROCESSING_STOP    = 2;
    private static final int MSG_UPDATE_ROIS    = 3;
    private static final int DIGESTION_COMPLETE = 5;
    private static final int STEREO1_ACCEPTED   = 6;
    private static final int LIVENESS_FAIL      = 7;
    private static final int ERROR              = 8;
    private static final int SHOW_RETRY_CAPTURE_PROMPT = 9;
    private static final int DEFAULT_MAX_DIGEST_RETRIES = 3;
    /**
     * Positions of each edge inside one four-int rectangle of native ROI data; exportRois reads
     * each rectangle at these offsets.
     */
    public static final int RECT_OFFSET_TOP    = 0;
    public static final int RECT_OFFSET_RIGHT  = 1;
    public static final int RECT_OFFSET_BOTTOM = 2;
    public static final int RECT_OFFSET_LEFT   = 3;

    private final Context context;

    private LivenessState mLivenessState = LivenessState.NO_LIVENESS;
    /**
     * Bound to the main looper with this object as callback, so every message from the dispatch
     * helpers and the timer is handled by handleMessage on the UI thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), this);

    private boolean enablePreviewDownsample = false;

    private final IFourFTrackingListener trackingListener;
    private final IFourFProcessingListener mProcessingListener;

    public ThumbProcessor(Context context,long captureTimeoutMS,int numberOfSamplesRequired, boolean allowCaptureRestart, IFourFTrackingListener trackingListener, IFourFProcessingListener processingListener) {
        // The base class gets the fixed retry limit of 3 from DEFAULT_MAX_DIGEST_RETRIES, not a
        // caller-supplied value.
        super("4E", captureTimeoutMS, numberOfSamplesRequired, DEFAULT_MAX_DIGEST_RETRIES, allowCaptureRestart);
        super.setRequiredSteadyTime(0);
        this.context = context;
        this.trackingListener = trackingListener;
        this.mProcessingListener = processingListener;


    }

    public void init() throws BiometricsException {
        super.init();
    }

    private CaptureConfig captureConfig;
    /**
     * The stored config picks the native path in both digest and detection; the focus region is
     * refreshed for the hand side and liveness is reset to NO_LIVENESS.
     */
    public void setConfig(CaptureConfig inConfig){
        captureConfig = inConfig;

        this.updateDefaultFocusRegion(captureConfig.isRightHand());
        this.setLivenessMethodID(LivenessState.NO_LIVENESS);
    }

    /**
     * Native callbacks. An accepted sample cancels the ROI timer and posts PROCESSING_START only
     * once all required samples are in; a rejected sample posts the retry prompt.
     */
    private IFourFNativeProcessingListener listener = new IFourFNativeProcessingListener() {
        @Override
        public void onSampleAccepted() {
            Log.d(LOG_TAG, "Sample accepeted");

            stopTimerTask();
            dispatchProcessingStart();
        }

        @Override
        public void onSampleRejected() {
            Log.d(LOG_TAG, "Sample was rejected");
            dispatchFailRetryCapturePrompt();
        }
    };
    private byte[] resizedImageBuffer;


    /**
     * Reads 16 ints as four rectangles of four edges. Horizontal edges come from left and right
     * divided by dataHeight and flipped; vertical edges come from top and bottom divided by
     * dataWidth, so the axes are swapped. Example: dataHeight 1000 and left 200 give 1 - 0.2 =
     * 0.8; dataWidth 1500 and top 300 give 0.2. Each value passes through Clamp.fraClamp. data
     * must hold at least 16 values.
     */
    protected RectF[] exportRois(int[] data, int dataWidth, int dataHeight) {
        // direction and orientation: clockwise from north
        RectF[] ret = new RectF[4];

        int j = 0;
        for(int i = 0; i<16; i+=4) {
            int left  = data[i+RECT_OFFSET_LEFT];
            int top   = data[i+RECT_OFFSET_TOP];
            int right = data[i+RECT_OFFSET_RIGHT];
            int bottom = data[i+RECT_OFFSET_BOTTOM];

            ret[j] = new RectF(Clamp.fraClamp(1.0f - ((float) left / dataHeight)),
                    Clamp.fraClamp(((float) top / dataWidth)),
                    Clamp.fraClamp(1.0f - ((float) right / dataHeight)),
                    Clamp.fraClamp(((float) bottom / dataWidth))
            );
            j++;
        }

        return ret;
    }


    @Override
    public byte[] digestTemplateMethod(ImageHolder inputData) throws BiometricsException {

        byte[] template;
        Log.d(LOG_TAG, "Format requested: "+captureConfig.getFormat().getCode() + " setting: "+ExportConfig.getConfig());

        if(captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
            template = FourFIntegrationWrapper.processIndividualFingerSampleLive( inputData.data, captureConfig.isRightHand(), inputData.lux, listener,
                    captureConfig.getFormat().getCode(),
                    ExportConfig.getConfig(),
                    inputData.width,
                    inputData.height,
                    HandGuideHelper.getThumbDynamicGuidePath(context),
                    captureConfig.getIndividualFingerCaptured().getCode(),
                    true);
        }else if(captureConfig.getOptimiseMode() == OptimiseMode.INDIVIDUAL_FINGER){
            template = FourFIntegrationWrapper.processIndividualFingerSampleLive( inputData.data, captureConfig.isRightHand(), inputData.lux, listener,
                    captureConfig.getFormat().getCode(),
                    ExportConfig.getConfig(),
                    inputData.width,
                    inputData.height,
                    HandGuideHelper.getIndividualFingerDynamicPath(context),
                    captureConfig.getIndividualFingerCaptured().getCode(),
                    false);
        }
        else{
            template = null;
        }

        // A one-byte result is a status code, not a template. Fail codes are logged and reported
        // as capture_fail, and null is returned. Error codes are reported as capture_error and
        // throw, so DIGESTION_COMPLETE is not posted for them.
        if (template != null && template.length == 1) {
            int returnCode = template[0];
            String resultCodeString = JNIresult.resolve(returnCode).toString();
            if (JNIresult.isFail(returnCode)) {
                Log.d(LOG_TAG, "Digit Failed extracting template: "+resultCodeString);
                Analytics.send("4FE", "capture_fail", "jni code:"+resultCodeString);
            }
            if (JNIresult.isError(returnCode)) {
                Log.e(LOG_TAG, "Digit Error extracting template: "+resultCodeString);

                Analytics.send("4FE", "capture_error", "jni code:"+resultCodeString);
                throw new BiometricsException("Digit template extraction error", BiometricsException.ERROR_DIGESTING_EXCEPTION);
            }
            template = null;
        }

        dispatchDigestTemplateComplete();
        return template;
    }

    private void dispatchProcessingStart(){
        // True only when the acquired count equals the required count, so the start message
        // follows the final accepted sample.
        if(shouldDispatchProcessingStatus()) {
            stopTimerTask();
            mUiHandler.obtainMessage(PROCESSING_START).sendToTarget();
        }
    }

    private void dispatchFailRetryCapturePrompt(){
        if(mProcessingListener != null) {
            mUiHandler.obtainMessage(SHOW_RETRY_CAPTURE_PROMPT).sendToTarget();
        }
    }

    private boolean shouldDispatchProcessingStatus(){
        // Example: with 3 required and 3 acquired the difference is 0 and this returns true; with
        // 2 acquired it returns false.
        if(getRequiredDetailedSamplesCount() - getCurrentlyAcquiredSamplesCount() == 0){
            return true;
        }
        return false;
    }

    private void dispatchProcessingStop(){
        if(mProcessingListener != null) {
            mUiHandler.obtainMessage(PROCESSING_STOP).sendToTarget();
        }
    }

    private void dispatchError(){
        if(mProcessingListener != null) {
            mUiHandler.obtainMessage(ERROR).sendToTarget();
        }
    }

    /**
     * The null check keeps handleMessage's DIGESTION_COMPLETE branch, which calls the listener
     * without a check, from running with no listener.
     */
    private void dispatchDigestTemplateComplete(){
        if(mProcessingListener != null) {
            mUiHandler.obtainMessage(DIGESTION_COMPLETE).sendToTarget();
        }
    }

    /**
     * The first frame calls init(ImageHolder), which sizes the image and starts the ROI timer.
     * Modes other than thumb or individual finger leave result false. Returns the focus region on
     * detection, or null otherwise.
     */
    public RectF[] detectSubjectTemplateMethod(ImageHolder inputSample){
        if (!init) {
            init(inputSample);
        }

        boolean result=false;

        if(captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
           result = FourFIntegrationWrapper.processPreviewIndividualFinger(inputSample.data, inputSample.width, inputSample.height, inputSample.format, inputSample.rotation,
                                HandGuideHelper.getThumbFinderMaskPath(context),
                                captureConfig.isRightHand());
        }
        else  if(captureConfig.getOptimiseMode() == OptimiseMode.INDIVIDUAL_FINGER){
            result = FourFIntegrationWrapper.processPreviewIndividualFinger(inputSample.data, inputSample.width, inputSample.height, inputSample.format, inputSample.rotation,
                                HandGuideHelper.getIndividualFingerFinderMaskPath(context),
                                captureConfig.isRightHand());
        }

        Log.d(LOG_TAG,"Thumb detection result: " +result);




        // Cleared before every check so a frame without a detected digit returns null, not the
        // previous frame's region.
        dynamicFocusArea = null;

        RectF roi = new RectF();
        // digit_guide_ROI is read as x, y, width, height and turned into edge coordinates.
        roi.left    = HandGuideHelper.digit_guide_ROI[0];
        roi.top     = HandGuideHelper.digit_guide_ROI[1];
        roi.right   = roi.left + HandGuideHelper.digit_guide_ROI[2];
        roi.bottom  = roi.top + HandGuideHelper.digit_guide_ROI[3];
        RectF[] roiArray = new RectF[4];
        // All four slots hold the same RectF instance, so a listener that changes one entry
        // changes all of them.
        for(int i = 0; i < 4; i++){
            roiArray[i] = roi;
        }


        if (result) {
            updateRois(TrackingState.PREVIEW_STAGE_PICTURE_REQUESTED, roiArray);


            // The focus region is 60% of the guide's size. Example: a guide from 0.2 to 0.8 has
            // width 0.6, giving newWidth 0.36 and deltaWidth 0.24. Thumb mode insets each side by
            // 0.12, giving 0.32 to 0.68, and insets the top by half of deltaHeight while keeping
            // the guide's bottom.
            float scaleROIForFocusRegionFactor = 0.6f;
            float newWidth = (roi.width() * scaleROIForFocusRegionFactor);
            float deltaWidth = roi.width() - newWidth;
            float newHeight = (roi.height() * scaleROIForFocusRegionFactor);
            float deltaHeight = roi.height() - newHeight;


            RectF focusRegionROI = new RectF();
            if(captureConfig.getOptimiseMode() == OptimiseMode.THUMB) {
                focusRegionROI.left = roi.left + (deltaWidth / 2);
                focusRegionROI.right  = roi.right - (deltaWidth / 2);
                focusRegionROI.top = roi.top + (deltaHeight / 2) ;
                focusRegionROI.bottom = roi.bottom;

            }else{
                // This branch swaps axes: horizontal edges come from the guide's top and bottom,
                // and vertical edges from its left and right. The bottom is inset by deltaWidth /
                // 2.2 instead of / 2. Example: left 0.2 and right 0.8 with deltaWidth 0.24 give
                // top 0.32 and bottom 0.8 - 0.109, about 0.691.
                focusRegionROI.left = roi.top + (deltaHeight / 2) ;
                focusRegionROI.right = roi.bottom - (deltaHeight / 2) ;
                focusRegionROI.top = roi.left + (deltaWidth / 2);
                float divisor=2.2f;
                focusRegionROI.bottom = (roi.right - (deltaWidth / divisor));
            }

            // Scales the normalised region by the frame size. Example: left 0.32 on a 1920-wide
            // frame becomes 614.4.
            RectF focus_region_pixels = new RectF(
                    focusRegionROI.left * inputSample.width,
                    focusRegionROI.top * inputSample.height,
                    focusRegionROI.right * inputSample.width,
                    focusRegionROI.bottom * inputSample.height
            );
            // Index 0 holds the normalised region and index 1 the same region in pixels.
            dynamicFocusArea = new RectF[]{focusRegionROI, focus_region_pixels};

        } else {

            updateRois(TrackingState.PREVIEW_STAGE_INVALID_ROIS, roiArray);
        }
        return dynamicFocusArea;
    }

    protected void updateRois(TrackingState roiStatusCode, RectF[] rois){
        trackingListener.updateRois(roiStatusCode,rois);
    }


    /**
     * Clearing init makes the next preview frame re-run init(ImageHolder) and restart the timer.
     * The Timer itself is cancelled and dropped before the base class is torn down.
     */
    public void uninit() {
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
     * Queued MSG_UPDATE_ROIS messages are removed so ticks already posted are not handled after
     * stopping. The Timer is kept so startTimerTask can reuse it.
     */
    private void stopTimerTask() {
        if (timerTask != null) {
            mUiHandler.removeMessages(MSG_UPDATE_ROIS);
            timerTask.cancel();
            timerTask = null;
        }
    }

    private Timer    timer = null;
    private TimerTask timerTask = null;

    // sensor/image parameters
    private int   imageWidth;
    private int   imageHeight;
    private float sensorAspectRatio;

    /**
     * Timer starts at once and ticks every 40 ms, 25 times a second. The resize target of 480 by
     * 270 applies only when preview downsampling is on.
     */
    private int    startDelayMS          = 0;
    private int    samplePeriodMS        = 40;
    private int    desiredResizeWidth    = 480;
    private int    desiredResizeHeight   = 270;

    private boolean init = false;

    private void init(ImageHolder imageHolder) {
        init = true;

        setupImageSize(imageHolder);
        startTimerTask();
    }

    private void setupImageSize(ImageHolder imageHolder) {
        int scaleFactor = 1;

        // enablePreviewDownsample starts false and is not assigned elsewhere here, so the factor
        // stays 1 and the frame size is kept as is.
        if (enablePreviewDownsample) {
            scaleFactor = ImagingUtils.getScaleFactor(imageHolder, desiredResizeWidth, desiredResizeHeight);
        }

        // Integer division. Example: a width of 1920 with a factor of 2 gives 960.
        imageWidth  = imageHolder.width / scaleFactor;
        imageHeight = imageHolder.height / scaleFactor;
    }

    /**
     * Schedules at most one task at a time, and creates a new Timer when uninit has dropped the
     * old one.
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

    private int[] roisBuffer = new int[18];

    private void updateRois() {
        // intentionally does nothing
    }

    @Override
    public boolean handleMessage(Message message) {

        switch (message.what)
        {

            case PROCESSING_START:
                if(mProcessingListener != null){
                    mProcessingListener.onProcessingStartInternal();
                }
                break;
            case PROCESSING_STOP:
                if(mProcessingListener != null){
                    mProcessingListener.onProcessingStop();
                }
                break;
            case MSG_UPDATE_ROIS:
                updateRois();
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
                break;
        }
        return true;
    }

    boolean focusRightHand = false;
    private RectF defaultFocusArea;
    private final RectF defaultFocusArea_left  = new RectF(0.40f, 0.40f, 0.60f, 0.60f);
    private final RectF defaultFocusArea_right = new RectF(0.40f, 0.40f, 0.60f, 0.60f);
    /**
     * volatile, so a region written while processing a frame is visible to other threads that read
     * the field.
     */
    private volatile RectF[] dynamicFocusArea = null;

    /**
     * Both default areas hold the same rectangle and the right-hand one is always chosen; the hand
     * side is kept only in focusRightHand.
     */
    public void updateDefaultFocusRegion(boolean isRightHand){
        defaultFocusArea = defaultFocusArea_right;
        focusRightHand = isRightHand;
    }

    public void setLivenessMethodID(LivenessState livenessMethodID) {
        this.mLivenessState = livenessMethodID;
    }

}
