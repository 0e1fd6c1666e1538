/*
 * Imaging specialisation of the biometrics activity, fixing the engine input to camera images and
 * the subject to arrays of rectangles. It builds the sampler from subclass-supplied layout,
 * sampling policy and decorators, and cancels the run when the user leaves the screen.
 */
package com.drateria.sdk.support;

import android.graphics.RectF;
import android.util.Log;
import android.widget.FrameLayout;

import com.drateria.sdk.core.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.imaging.CameraImagingController;
import com.drateria.sdk.imaging.CameraLayoutDecorator;
import com.drateria.sdk.imaging.CameraSamplingPolicy;
import com.drateria.sdk.imaging.model.ImageHolder;

import java.util.List;

public abstract class BaseImagingBiometricsActivity extends AbstractBiometricsActivity<ImageHolder, RectF[]> {

    private static final String LOG_TAG = BaseImagingBiometricsActivity.class.getName();

    protected abstract FrameLayout getCameraLayout();

    protected abstract List<CameraLayoutDecorator> createCameraLayoutDecorators();

    @Override
    protected IBiometricSampler<ImageHolder, RectF[]> createBiometricSampler() {
        // The controller is created with the subclass layout and policy, so both must be ready by
        // the time the engine bootstraps.
        CameraImagingController sampler = new CameraImagingController(this, getCameraLayout(), getCameraPolicy());
        sampler.addDecorators(createCameraLayoutDecorators());
        Log.d(LOG_TAG, "Using " + sampler.getClass().getName());
        return sampler;
    }

    protected abstract CameraSamplingPolicy getCameraPolicy();

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the screen, for example via Home, stops the engine, or finishes as cancelled if
        // none was started.
        cancel();
    }

}
