/*
 * Builds a screen with a camera container under a hand-guide image, then configures the engine
 * with a single processor chosen by the thumb extra. One CaptureConfig is filled in first and then
 * read back for the guide, so its optimise mode must be set before setHandGuide runs. The activity
 * implements the tracking listener and passes itself to the processor constructor. It uses
 * tracking updates only to show or hide the guide.
 */
package com.drateria.example;

import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drateria.sdk.fourfexport.CaptureConfig;
import com.drateria.sdk.fourfexport.FourFExportInterface;
import com.drateria.sdk.fourfintegrationexport.ExportConfig;
import com.drateria.sdk.fourfintegrationexport.FourFProcessor;
import com.drateria.sdk.fourfintegrationexport.HandGuideHelper;
import com.drateria.sdk.fourfintegrationexport.IFourFTrackingListener;
import com.drateria.sdk.fourfintegrationexport.ThumbProcessor;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.processing.handling.impl.AuthenticationHandler;
import com.drateria.sdk.model.biometrics.engine.processing.handling.impl.ResultsCachingHandler;
import com.drateria.sdk.support.BaseImagingBiometricsActivity;

/**
 * The caller's 4E capture activity: the SDK's engine activity with the 4F export processors, a
 * camera layout under the hand guide, and a back-camera policy with the torch. The host declares
 * it as its 4E component (meta-data "uid=4E, validator=com.drateria.sdk.fourfexport.FourFExportValidator").
 * It captures the right hand's four fingers, or the right thumb with EXTRA_THUMB. An AUTHENTICATE
 * capture is matched with the SDK's biometric matcher.
 */
public class FourExportActivity extends BaseImagingBiometricsActivity implements IFourFTrackingListener {

    /**
     * Boolean intent extra. When it is absent or false, the four-finger right-hand capture is
     * used.
     */
    public static final String EXTRA_THUMB = "com.drateria.example.THUMB";
    /** A typical back camera's horizontal field of view, for the hand guide. */
    private static final float GUIDE_FOV = 60f;

    private FrameLayout cameraLayout;
    /**
     * Drawn over cameraLayout because it is added to the root after it.
     */
    private ImageView guide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so that the theme applies to this window's
        // views.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // Both fields are assigned before startBiometricsProcess, so getCameraLayout and
        // updateRois have views to work with from then on.
        cameraLayout = new FrameLayout(this);
        guide = new ImageView(this);
        FrameLayout root = new FrameLayout(this);
        // Order matters: a FrameLayout draws later children on top, so the guide overlays the
        // camera layout.
        root.addView(cameraLayout);
        root.addView(guide);
        setContentView(root);
        startBiometricsProcess(this);
    }

    @Override
    protected void configureBiometricEngine(IBiometricsEngine<ImageHolder, RectF[]> engine) {
        boolean thumb = getIntent().getBooleanExtra(EXTRA_THUMB, false);
        CaptureConfig config = new CaptureConfig(thumb ? FourFExportInterface.CaptureType.THUMB_RIGHT
                : FourFExportInterface.CaptureType.EXPORT_RIGHT, ExportConfig.getFormat(), true);
        ModularBiometricProcessor<ImageHolder, RectF[]> processor;
        // Only the thumb path sets an optimise mode and a single finger. The four-finger config
        // keeps whatever defaults CaptureConfig gives it.
        if (thumb) {
            config.setOptimiseMode(FourFExportInterface.OptimiseMode.THUMB);
            config.setIndividualFingerCaptured(FourFExportInterface.IndividualFingerCaptured.THUMB_RIGHT);
            // Both branches build their processor with the same arguments and attach the same
            // config object.
            ThumbProcessor thumbProcessor = new ThumbProcessor(this, ModularBiometricProcessor.MIN_ALLOWED_TIMEOUT_MILLIS, 1, false, this, null);
            thumbProcessor.setConfig(config);
            processor = thumbProcessor;
        } else {
            FourFProcessor fourFProcessor = new FourFProcessor(this, ModularBiometricProcessor.MIN_ALLOWED_TIMEOUT_MILLIS, 1, false, this, null);
            fourFProcessor.setConfig(config);
            processor = fourFProcessor;
        }
        // Must come after the branch above, because it reads config.getOptimiseMode(). The thumb
        // uses the per-digit subject distance, and the hand uses the four-finger one.
        HandGuideHelper.setHandGuide(this, GUIDE_FOV, 1f, thumb ? FourFProcessor.getDesiredSubjectDistanceDigit()
                : FourFProcessor.getDesiredSubjectDistance(), guide, config.getOptimiseMode());
        // Uses the matcher from the inherited mBiometricSDK for authentication. Every other run
        // only caches its results.
        processor.setResultHandler(isAuthentication() ? new AuthenticationHandler<ImageHolder>(mBiometricSDK.getBiometricMatcher())
                : new ResultsCachingHandler<ImageHolder>());
        // Exactly one processor is added per engine configuration.
        engine.addProcessors(processor);
    }

    @Override
    public boolean isAutoStartEnabled() {
        return true;
    }

    @Override
    protected FrameLayout getCameraLayout() {
        return cameraLayout;
    }

    @Override
    protected CameraSamplingPolicy getCameraPolicy() {
        // A new policy object is returned on each call: back camera, torch on without battery
        // saving, no flash, shutter sound, vibration or flash animation, and Camera2 enabled.
        return new CameraSamplingPolicy() {
            public int selectCamera() { return Camera.CameraInfo.CAMERA_FACING_BACK; }
            public boolean useTorch() { return true; }
            public boolean torchModeBatterySaving() { return false; }
            public boolean useFlash() { return false; }
            public boolean useShutterSound() { return false; }
            public boolean useVibration() { return false; }
            public boolean useFlashAnim() { return false; }
            public boolean useCamera2() { return true; }
            // Autofocus retry settings: at most 3 retries, a 200 ms delay and a 1.5 delay factor.
            public int autofocusMaxRetriesCount() { return 3; }
            public long autofocusRetryDelay() { return 200; }
            public float autofocusRetryDelayFactor() { return 1.5f; }
        };
    }

    /** The guide shows while the hand is being placed, and hides once the picture is asked for. */
    @Override
    public void updateRois(FourFExportInterface.TrackingState state, RectF[] rois) {
        // Alpha 0 hides the guide while keeping its place in the layout. Every other state
        // restores full opacity, and the rois are not used.
        guide.setAlpha(state == FourFExportInterface.TrackingState.PREVIEW_STAGE_PICTURE_REQUESTED ? 0f : 1f);
    }

    /**
     * Nothing is cleared, so the guide keeps whatever alpha updateRois last set.
     */
    @Override
    public void clearRois() {
    }
}
