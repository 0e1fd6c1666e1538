/*
 * Runs a four-finger capture session: each preview frame goes through detectSubjectTemplateMethod,
 * which on first use records the frame size, starts a periodic ROI poll and starts native
 * tracking, then returns a focus region plus four finger boxes once native status reports
 * stabilization. A Timer posts MSG_UPDATE_ROIS every samplePeriodMS to mUiHandler, whose
 * handleMessage pulls the latest native ROI array and forwards normalized boxes to
 * trackingListener. digestTemplateMethod sends a full sample to native extraction, checks liveness
 * and maps single-byte status results to failure or exception. Every listener callback is posted
 * through mUiHandler, so it runs on the main looper. setConfig must run before frames arrive,
 * because captureConfig is read on both paths.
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
import com.drateria.sdk.imagingcore.help.CameraCapabilitiesInspector;
import com.drateria.sdk.imagingcore.help.ImagingUtils;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.help.Clamp;
import com.drateria.sdk.model.help.Devices;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FourFProcessor
        extends ModularBiometricProcessor<ImageHolder, RectF[]>
        implements FourFExportInterface, Handler.Callback {

    private static String LOG_TAG = FourFProcessor.class.getName();

    /**
     * Values for Message.what, posted to mUiHandler and switched on in handleMessage; each must
     * stay distinct.
     */
    private static final int PROCESSING_START = 1;
    private static final int PROCESSING_STOP = 2;
    private static final int MSG_UPDATE_ROIS = 3;
    private static final int DIGESTION_COMPLETE = 5;
    private static final int STEREO1_ACCEPTED = 6;
    private static final int LIVENESS_FAIL = 7;
    private static final int ERROR = 8;
    private static final int PASSIVE_LIVENESS_FAIL = 9;
    private static final int SHOW_RETRY_CAPTURE_PROMPT = 10;

    /**
     * Passed to the base class as its maximum number of digest retries.
     */
    private static final int DEFAULT_MAX_DIGEST_RETRIES = 4;

    /**
     * Positions inside each group of four ints in the native ROI array. The order is top, right,
     * bottom, left, and exportRois reads through these offsets.
     */
    public static final int RECT_OFFSET_TOP = 0;
    public static final int RECT_OFFSET_RIGHT = 1;
    public static final int RECT_OFFSET_BOTTOM = 2;
    public static final int RECT_OFFSET_LEFT = 3;

    /**
     * Chosen in setupFingerOptimisations on the first tracked frame. digestTemplateMethod reads
     * its ordinal, so it must be set before a digest runs.
     */
    private FourFIntegrationWrapper.FingerTarget fingerTarget;

    private LivenessSetting mLivenessSetting = LivenessSetting.LIVENESS_OFF;

    private final IFourFTrackingListener trackingListener;
    private final IFourFProcessingListener mProcessingListener;
    private ISamplingMessageListener mSamplerListener = null;

    private final Context context;

    /**
     * Stays true until the first detect call has started native tracking. init() sets it back so a
     * new session restarts tracking, and updateRois does not poll while it is true.
     */
    private boolean mFirstFrameFlag = true;

    private CaptureConfig captureConfig;

    /**
     * Copied from the config. When set, digestTemplateMethod asks native extraction for the STORE
     * code instead of NO_LIVENESS.
     */
    private boolean m_store_image_internally;

    public FourFProcessor(Context context, long timeoutMilliseconds,
                          int howManyPictures, boolean async,
                          IFourFTrackingListener trackingListener, IFourFProcessingListener mProcessingListener) {
        // Passes timeout, picture count, digest retry limit and async mode to the base processor.
        super("4E", timeoutMilliseconds, howManyPictures,
                DEFAULT_MAX_DIGEST_RETRIES, async);

        super.setRequiredSteadyTime(0);
        Log.d(LOG_TAG,"FourFProcessor construct");

        this.context = context;
        this.trackingListener = trackingListener;
        this.mProcessingListener = mProcessingListener;
    }

    @Override
    public void init() throws BiometricsException {
        // Re-arms first-frame handling before the base init, so the next detected frame starts
        // native tracking again.
        this.mFirstFrameFlag = true;
        super.init();
    }

    public void addSampleListener(ISamplingMessageListener sampleListener) {
        mSamplerListener = sampleListener;
    }

    /**
     * Assigns captureConfig first because updateDefaultFocusRegion reads its optimise mode. Any
     * sampler listener should be added before this call so it receives the hand setting.
     */
    public void setConfig(CaptureConfig inConfig) {
        Log.d(LOG_TAG,"FourFProcessor setConfig");
        captureConfig = inConfig;
        updateDefaultFocusRegion(captureConfig.isRightHand());
        setLivenessSetting(captureConfig.getLivenessSetting());
        m_store_image_internally = captureConfig.isStore_image_internally();
    }

    /**
     * Handed to native extraction for accept/reject reports. Acceptance posts PROCESSING_START
     * only on the last required sample; rejection posts the retry prompt.
     */
    private IFourFNativeProcessingListener listener = new IFourFNativeProcessingListener() {

        @Override
        public void onSampleAccepted() {
            Log.d(LOG_TAG, "Sample accepted");
            dispatchProcessingStart();
        }
        @Override
        public void onSampleRejected() {
            Log.d(LOG_TAG, "Sample was rejected");
            dispatchFailRetryCapturePrompt();
        }
    };

    /**
     * Turns the first 16 native ints into four normalized boxes with the axes swapped and
     * mirrored. Horizontal bounds come from the LEFT/RIGHT values over the preview height,
     * subtracted from 1, and vertical bounds from TOP/BOTTOM over the width. Example with width
     * 480 and height 270: LEFT 54 gives left 1 - 54/270 = 0.8, and TOP 96 gives top 96/480 = 0.2.
     * Each value then passes through Clamp.fraClamp.
     */
    protected RectF[] exportRois(int[] data, int previewImageWidth, int previewImageHeight) {
        RectF[] ret = new RectF[4];
        for (int i = 0, j=0; i < 16; i += 4, j++) {
            float left = Clamp.fraClamp(1.0f - (data[i + RECT_OFFSET_LEFT] / (float)previewImageHeight));
            float top = Clamp.fraClamp(data[i + RECT_OFFSET_TOP] / (float)previewImageWidth);
            float right = Clamp.fraClamp(1.0f - (data[i + RECT_OFFSET_RIGHT] / (float)previewImageHeight));
            float bottom = Clamp.fraClamp(data[i + RECT_OFFSET_BOTTOM] / (float)previewImageWidth);
            ret[j] = new RectF(left, top, right, bottom);
        }
        return ret;
    }

    /**
     * Sony devices get a different target; the value is passed to native tracking start and to
     * extraction.
     */
    public static float getDesiredSubjectDistance() {
        if (Devices.isSonyDevice())
            return 13.5f;
        return 11.5f;
    }

    public static float getDesiredSubjectDistanceDigit() {
        return 6f;
    }

    public boolean isFirstFrameFlag() {
        return mFirstFrameFlag;
    }

    /**
     * Returns the template bytes when native extraction yields more than one byte and liveness is
     * PASS or NO_DATA. It returns null on a liveness failure, posting LIVENESS_FAIL and skipping
     * the completion and stop messages. It returns null for a single-byte result that is not an
     * error, and throws for a single-byte error code.
     */
    @Override
    public byte [] digestTemplateMethod(ImageHolder inputData) throws BiometricsException {
        byte [] template = null;

        // The code tells native extraction whether to keep the image internally.
        int image_store_code = LivenessState.NO_LIVENESS.getCode();

        if (m_store_image_internally) {
            image_store_code = LivenessState.STORE.getCode();
        }

        Log.d(LOG_TAG, "Format requested: " + captureConfig.getFormat() + " setting: " + ExportConfig.getConfig() + ", store image code: " + image_store_code);
        // Format, hand, export setting, distance, field of view, lux, focus distance and finger
        // target all go to native extraction in one call; the listener lets it report acceptance
        // or rejection.
        template = FourFIntegrationWrapper.processRawSample004(inputData.data,
                captureConfig.isRightHand(), inputData.lux, listener,
                image_store_code,
                captureConfig.getFormat().getCode(),
                ExportConfig.getConfig(),
                FourFProcessor.getDesiredSubjectDistance(),
                inputData.horz_fov, fingerTarget.ordinal(), inputData.focus_distance_cm);
        // A result longer than one byte is treated as a template, and only then is the native
        // liveness verdict read.
        if (template.length > 1) {
            int livenessResult = FourFIntegrationWrapper.isLiveInternal();
            // Any verdict other than PASS or NO_DATA counts as a failure; the fail type is only
            // sent to analytics.
            if (livenessResult != LivenessResult.PASS.getCode() && livenessResult != LivenessResult.NO_DATA.getCode()) {
                int livenessFailType = FourFIntegrationWrapper.livenessFailType();
                String failMessage = "Liveness FAIL with result: " + livenessResult + " and code: " + livenessFailType;
                Analytics.send("4FE", "liveness", failMessage);
                dispatchLivenessFail();
                return null;
            } else {
                Analytics.send("4FE","liveness","Passed");
            }
        }
        // A one-byte result is a status code, not a template. A fail code is logged and yields
        // null, an error code throws, and any other code also yields null.
        if (template.length==1) {
            int returnCode = template[0];
            String resultCodeString = JNIresult.resolve(returnCode).toString();
            if (JNIresult.isFail(returnCode)) {
                Log.d(LOG_TAG, "Failed extracting template: " + resultCodeString);
                Analytics.send("4FE", "capture_fail", "jni code:"+resultCodeString);
            }
            if (JNIresult.isError(returnCode)) {
                Log.e(LOG_TAG, "Error extracting template: " + resultCodeString);
                Analytics.send("4FE", "capture_error", "jni code:"+resultCodeString);
                throw new BiometricsException("4F template extraction error", BiometricsException.ERROR_DIGESTING_EXCEPTION);
            }
            else {
                template = null;
            }
        }
        // Posted after every non-throwing path that got past liveness, even when template is null.
        // PROCESSING_STOP follows only when the sample count is complete.
        dispatchDigestTemplateComplete();
        if (shouldDispatchProcessingStatus()) {
            dispatchProcessingStop();
        }

        return template;
    }

    /**
     * Dispatch message to listener to inform processing started
     */
    private void dispatchProcessingStart() {
        // Processing start also stops the ROI poll and removes its queued messages, because
        // tracking updates are no longer needed once the last sample is in.
        if (shouldDispatchProcessingStatus()) {
            stopTimerTask();
            mUiHandler.obtainMessage(PROCESSING_START).sendToTarget();
        }
    }

    /**
     * The listener is checked here rather than in handleMessage, which calls onRetryCapture
     * without a null check.
     */
    private void dispatchFailRetryCapturePrompt() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(SHOW_RETRY_CAPTURE_PROMPT).sendToTarget();
        }
    }

    /**
     * True when acquired equals required, e.g. required 2 and acquired 2; the difference is
     * compared to exactly zero.
     */
    private boolean shouldDispatchProcessingStatus() {
        return (getRequiredDetailedSamplesCount() - getCurrentlyAcquiredSamplesCount()) == 0;
    }

    /**
     * Dispatch message to listener to inform processing stops
     */
    private void dispatchProcessingStop() {
        if (mProcessingListener != null) {
            mUiHandler.obtainMessage(PROCESSING_STOP).sendToTarget();
        }
    }

    /**
     * Dispatch message to listener to report an error
     */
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

    private byte [] resizedImageBuffer;

    /**
     * Returns null for every frame except those whose native status is PREVIEW_STAGE_STABILIZED.
     */
    @Override
    public RectF[] detectSubjectTemplateMethod(ImageHolder inputSample) {

        // The first frame after construction or uninit records the image size and starts the ROI
        // poll timer.
        if (!init) {
            init(inputSample);
        }

        if (enablePreviewDownsample) {
            ImagingUtils.downsampleYUVFrame(inputSample,
                    desiredResizeWidth, desiredResizeHeight,
                    resizedImageBuffer);
        }

        // Native tracking must start before the first processSample call, and
        // setupFingerOptimisations runs right after so fingerTarget is set before any digest.
        if (mFirstFrameFlag) {
            Log.d(LOG_TAG, "Start tracking with liveness code: " + mLivenessSetting.getCode());
            FourFIntegrationWrapper.startTrackingAndStore( inputSample.width, inputSample.height, inputSample.horz_fov, FourFProcessor.getDesiredSubjectDistance(),CameraCapabilitiesInspector.getDeviceCapabilities(context), mLivenessSetting.getCode());
            setupFingerOptimisations();
            mFirstFrameFlag = false;
        }

        Log.d(LOG_TAG, "detectSubjectTemplateMethod inputSample" + inputSample);

        // An array of length 18 is expected: 16 ROI ints, with the status code at index 17.
        int[] result = FourFIntegrationWrapper.processSample(inputSample.data, inputSample.width, inputSample.height, captureConfig.isRightHand(), inputSample.lux, inputSample.format,inputSample.rotation, inputSample.useTorch);
        RectF[] regionOfInterest = null;
        if (result != null && result.length == 18) {
            int roiStatusCode = result[17];
            if (roiStatusCode == TrackingState.PREVIEW_STAGE_STABILIZED.getCode()) {
                // Element 0 is the normalized focus region. Elements 1 to 4 hold raw pixel ints
                // taken in array order as left, top, right and bottom, not through the RECT_OFFSET
                // mapping and not normalized.
                regionOfInterest = new RectF[5];
                regionOfInterest[0] = calculateDynamicFocusRegion(exportRois(result, imageWidth, imageHeight));
                // The copy holds 17 ints, so the loop runs with i = 0, 4, 8 and 12, filling j = 1
                // to 4.
                int[] rois = Arrays.copyOfRange(result, 0, 17);
                for (int i = 0, j=1; i < rois.length - 1; i += 4, j++) {
                    int left = rois[i];
                    int top = rois[i + 1];
                    int right = rois[i + 2];
                    int bottom = rois[i + 3];
                    regionOfInterest[j] = new RectF(left, top, right, bottom);
                }
            }
        }

        return regionOfInterest;
    }

    /**
     * Forwards polled tracking state and boxes to the tracking listener; it is called from the
     * main looper.
     */
    protected void updateRois(TrackingState roiStatusCode, RectF[] rois) {
        trackingListener.updateRois(roiStatusCode, rois);
    }

    /**
     * Clearing init makes the next frame re-run size setup and restart the timer. A cancelled
     * java.util.Timer cannot schedule again, so it is nulled and startTimerTask builds a new one.
     */
    @Override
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
     * Queued MSG_UPDATE_ROIS messages are removed as well, so no poll already posted runs after
     * the task is cancelled.
     */
    private void stopTimerTask() {
        if (timerTask != null) {
            mUiHandler.removeMessages(MSG_UPDATE_ROIS);
            timerTask.cancel();
            timerTask = null;
        }
    }

    private boolean enablePreviewDownsample = false;
    private boolean disableDynamicFocus = false;
    private int imageWidth;
    private int imageHeight;
    private int startDelayMS = 0;
    /**
     * A period of 40 ms gives about 25 ROI polls per second.
     */
    private int samplePeriodMS = 40;
    private boolean init = false;

    /**
     * Image size must be set before polling starts, since updateRois normalizes with imageWidth
     * and imageHeight.
     */
    private void init(ImageHolder imageHolder) {
        init = true;
        setupImageSize(imageHolder);
        startTimerTask();
    }

    /**
     * An explicit optimise mode maps directly to its finger target. Otherwise enrolment and auth
     * captures use ALL_UNCONSTRAINED and every other capture type uses MIDDLE_RING. Horizontal
     * liveness restriction is always NONE here.
     */
    private void setupFingerOptimisations() {
        FourFIntegrationWrapper.HorizontalLivenessState horizontalLivenessState = FourFIntegrationWrapper.HorizontalLivenessState.NONE ;

        switch (captureConfig.getOptimiseMode()) {
            case INDEX_MIDDLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.INDEX_MIDDLE;
                break;
            case RING_LITTLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.RING_LITTLE;
                break;
            case NONE:
            default:
                CaptureType captureType = captureConfig.getCaptureType();
                if (captureType == CaptureType.ENROLMENT_ONE ||
                        captureType == CaptureType.ENROLMENT_TWO ||
                        captureType == CaptureType.AUTH) {
                    fingerTarget = FourFIntegrationWrapper.FingerTarget.ALL_UNCONSTRAINED;
                }
                else {
                    fingerTarget = FourFIntegrationWrapper.FingerTarget.MIDDLE_RING;
                }
                break;
        }
        FourFIntegrationWrapper.setHandGuideRestrictions(fingerTarget, horizontalLivenessState);
        FourFIntegrationWrapper.setOptimiseFingerMode(captureConfig.getOptimiseMode().getCode());
    }

    /**
     * Stored sizes match the frame native code sees after any downsampling; for example, 1920x1080
     * with a factor of 4 gives 480x270.
     */
    private void setupImageSize(ImageHolder imageHolder) {
        int scaleFactor = 1;
        if (enablePreviewDownsample) {
            scaleFactor = ImagingUtils.getScaleFactor(imageHolder, desiredResizeWidth, desiredResizeHeight);
        }
        this.imageWidth = imageHolder.width / scaleFactor;
        this.imageHeight = imageHolder.height / scaleFactor;
    }

    private TimerTask timerTask = null;
    private Timer timer = null;
    private int desiredResizeWidth = 480;
    private int desiredResizeHeight = 270;
    /**
     * Bound to the main looper with this class as callback, so timer and native-thread messages
     * are all handled on the main thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), this);


    /**
     * Does nothing while a task is active, so repeated onResume calls do not stack polls. The
     * Timer itself is created lazily.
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
     * Reused across polls and replaced with whatever array the native call returns.
     */
    private int[] roisBuffer = new int[18];

    /**
     * Skips polling until the first frame has started native tracking. A status that does not
     * resolve to a TrackingState is dropped, and a dim-frame status also alerts the sampler
     * listener.
     */
    private void updateRois() {
        if (!isFirstFrameFlag()) {
            this.roisBuffer = FourFIntegrationWrapper.getROIArray(roisBuffer);
            if (roisBuffer != null && roisBuffer.length == 18) {
                int shouldTakePicture = roisBuffer[17];
                TrackingState state = TrackingState.resolve(shouldTakePicture);
                if (state != null) {
                    if (state == TrackingState.PREVIEW_STAGE_FRAME_DIM) {
                        if (mSamplerListener != null) {
                            mSamplerListener.sampleDim();
                        }
                    }
                    updateRois(state, exportRois(roisBuffer, imageWidth, imageHeight));
                }
            }
        }
    }

    /**
     * Stops ROI polling while paused; onResume restarts it if no task is active.
     */
    public void onPause() {
        stopTimerTask();
    }

    public void onResume() {
        startTimerTask();
    }

    /**
     * Always reports the message as handled. ERROR, DIGESTION_COMPLETE and
     * SHOW_RETRY_CAPTURE_PROMPT call the listener without a null check and rely on their
     * dispatchers having checked before posting.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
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
            case ERROR:
                mProcessingListener.onAttemptError();
                break;
            case DIGESTION_COMPLETE:
                mProcessingListener.onDigestionComplete();
                break;
            case STEREO1_ACCEPTED:
                if (mProcessingListener != null) {
                    mProcessingListener.onStereo1Accepted();
                }
                break;
            case LIVENESS_FAIL:
                if (mProcessingListener != null) {
                    mProcessingListener.onLivenessFail();
                }
                break;
            case PASSIVE_LIVENESS_FAIL:
                if (mProcessingListener != null) {
                    mProcessingListener.onPassiveLivenessFail();
                }
                break;
            case SHOW_RETRY_CAPTURE_PROMPT:
                mProcessingListener.onRetryCapture();
                break;
        }
        return true;
    }

    /**
     * Decides the direction of the horizontal shift in the dynamic focus calculations; set by
     * updateDefaultFocusRegion.
     */
    boolean focusRightHand = false;

    private RectF defaultFocusArea;
    /**
     * Fallback focus areas in normalized coordinates. The little-finger areas repeat the plain
     * left and right values.
     */
    private final RectF defaultFocusArea_left = new RectF(0.28f,0.38f,0.6f,0.62f);
    private final RectF defaultFocusArea_right = new RectF(0.4f,0.38f,0.72f,0.62f);
    private final RectF defaultFocusArea_left_index = new RectF(0.35f,0.42f,0.7f,0.65f);
    private final RectF defaultFocusArea_right_index = new RectF(0.3f,0.42f,0.65f,0.65f);
    private final RectF defaultFocusArea_left_little = new RectF(0.28f,0.38f,0.6f,0.62f);
    private final RectF defaultFocusArea_right_little = new RectF(0.4f, 0.38f, 0.72f, 0.62f);

    private volatile RectF [] dynamicFocusArea = null;

    /**
     * Picks the fallback area from hand and optimise mode. A mode not listed leaves the previous
     * area in place. The hand is also pushed to the sampler listener when one is set.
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
        }
        focusRightHand = isRightHand;
        if (mSamplerListener != null) {
            mSamplerListener.setIsRightHand(focusRightHand);
        }
    }

    /**
     * Each listed optimise mode uses the all-fingers calculation. An unlisted mode, or disabled
     * dynamic focus, returns the default area.
     */
    public RectF calculateDynamicFocusRegion(RectF[] rois) {

        if (disableDynamicFocus) {
            return defaultFocusArea;
        }
        RectF region = defaultFocusArea;
        switch (captureConfig.getOptimiseMode()) {
            case INDEX_MIDDLE:
                region = calculateDynamicFocusRegion_all_fingers(rois);
                break;
            case RING_LITTLE:
                region = calculateDynamicFocusRegion_all_fingers (rois);
                break;
            case NONE:
                region = calculateDynamicFocusRegion_all_fingers(rois);
                break;
        }
        return region;

    }

    /**
     * Shifts the index finger box by 10% of its width toward the hand side and down by 10% of its
     * height, clamps it, and keeps it only if height is in [0.1, 0.25] and width in [0.2, 0.5].
     * Example: left 0.3, right 0.6, top 0.4, bottom 0.6 on a right hand gives 0.33 to 0.63
     * horizontally and 0.42 to 0.62 vertically, which is kept.
     */
    public RectF calculateDynamicFocusRegion_index_finger(RectF[] rois) {
        RectF region = new RectF(rois[Finger.INDEX.v()].left , rois[Finger.INDEX.v()].top, rois[Finger.INDEX.v()].right, rois[Finger.INDEX.v()].bottom);

        // A negative width or height means the box is inverted, so the default area is used.
        if (region.width() < 0 || region.height() < 0) {
            return defaultFocusArea;
        }

        float transX = region.width()*0.1f;
        if (focusRightHand) {
            region.left += transX;
            region.right += transX;
        } else {
            region.left -= transX;
            region.right -= transX;
        }
        float transY = region.height()*0.1f;

        region.top += transY;
        region.bottom += transY;

        if (region.left < 0) region.left = 0;
        if (region.right > 1) region.right = 1;
        if (region.top < 0) region.top = 0;
        if (region.bottom > 1) region.bottom = 1;

        if (region.height() > 0.25 || region.height() < 0.1 )
            return defaultFocusArea;

        if (region.width() > 0.5 || region.width() < 0.2 )
            return defaultFocusArea;

        return region;
    }

    /**
     * Same steps and limits as the index finger version, applied to the little finger box.
     */
    public RectF calculateDynamicFocusRegion_little_finger(RectF[] rois) {
        RectF region = new RectF(rois[Finger.LITTLE.v()].left , rois[Finger.LITTLE.v()].top, rois[Finger.LITTLE.v()].right, rois[Finger.LITTLE.v()].bottom);

        if (region.width() < 0 || region.height() < 0) {
            return defaultFocusArea;
        }

        float transX = region.width()*0.1f;
        if (focusRightHand) {
            region.left += transX;
            region.right += transX;
        } else {
            region.left -= transX;
            region.right -= transX;
        }
        float transY = region.height()*0.1f;

        region.top += transY;
        region.bottom += transY;

        if (region.left < 0) region.left = 0;
        if (region.right > 1) region.right = 1;
        if (region.top < 0) region.top = 0;
        if (region.bottom > 1) region.bottom = 1;

        if (region.height() > 0.25 || region.height() < 0.1 )
            return defaultFocusArea;

        if (region.width() > 0.5 || region.width() < 0.2 )
            return defaultFocusArea;

        return region;
    }

    /**
     * Builds the horizontal overlap of the middle and ring boxes, with top from middle and bottom
     * from ring. It shifts by 15% of the width and trims 10% of the height from each end when the
     * height exceeds 0.3. The result is kept only if both sides are in [0.1, 0.6].
     */
    public RectF calculateDynamicFocusRegion_all_fingers(RectF[] rois) {
        RectF region = new RectF(
                Math.max(rois[FourFIntegrationWrapper.OFFSET_MIDDLE].left , rois[FourFIntegrationWrapper.OFFSET_RING].left),
                rois[FourFIntegrationWrapper.OFFSET_MIDDLE].top,
                Math.min(rois[FourFIntegrationWrapper.OFFSET_MIDDLE].right , rois[FourFIntegrationWrapper.OFFSET_RING].right),
                rois[FourFIntegrationWrapper.OFFSET_RING].bottom);

        if (region.width() < 0 || region.height() < 0) {
            return defaultFocusArea;
        }

        // Example on a right hand: middle 0.3 to 0.6 and ring 0.35 to 0.65 overlap at 0.35 to 0.6,
        // and the 0.0375 shift gives 0.3875 to 0.6375. Top 0.2 and bottom 0.6 are trimmed by 0.04
        // to 0.24 to 0.56, leaving height 0.32, which is kept.
        float transX = region.width()*0.15f;
        if (focusRightHand) {
            region.left += transX;
            region.right += transX;
        } else {
            region.left -= transX;
            region.right -= transX;
        }
        if (region.height() > 0.3) {
            float corr_factor = region.height() * 0.1f;
            region.top = region.top + corr_factor;
            region.bottom = region.bottom - corr_factor;
        }

        if (region.left < 0) region.left = 0;
        if (region.right > 1) region.right = 1;
        if (region.top < 0) region.top = 0;
        if (region.bottom > 1) region.bottom = 1;

        if (region.height() > 0.6 || region.height() < 0.1 )
            return defaultFocusArea;

        if (region.width() > 0.6 || region.width() < 0.1 )
            return defaultFocusArea;

        return region;
    }

    private void setLivenessSetting(LivenessSetting s) {
        mLivenessSetting = s;
    }

    /**
     * These public dispatchers post without a listener check; their handleMessage cases check for
     * null instead.
     */
    public void dispatchStereo1Accepted() {
        mUiHandler.obtainMessage(STEREO1_ACCEPTED).sendToTarget();
    }

    public void dispatchLivenessFail() {
        mUiHandler.obtainMessage(LIVENESS_FAIL).sendToTarget();
    }

    public void dispatchPassiveLivenessFail() {
        mUiHandler.obtainMessage(PASSIVE_LIVENESS_FAIL).sendToTarget();
    }
}
