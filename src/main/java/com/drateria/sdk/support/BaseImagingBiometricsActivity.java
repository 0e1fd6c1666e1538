package com.drateria.sdk.support;

import android.graphics.RectF;
import android.widget.FrameLayout;

import com.drateria.sdk.imagingcore.CameraLayoutDecorator;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A base for imaging biometrics test cases. Basically, we retrieve frames from
 * the camera in the form of an {@link ImageHolder}.<br/>
 * <p/>
 * If further decorations are necessary for the camera, please override
 * {@link #createCameraLayoutDecorators()}.<br/>
 * If a particular type of low-level policy is needed for the camera, then
 * override {@link #getCameraPolicy()}.
 * <p/>
 * Depending on the Android version and hardware (more specifically the camera
 * hardware), various {@link IBiometricSampler} are inflated to extract data
 * from the camera.
 *
 */
public abstract class BaseImagingBiometricsActivity extends AbstractBiometricsActivity<ImageHolder, RectF[]> {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = BaseImagingBiometricsActivity.class.getName();

    /**
     * @return the camera layout to be inflated in the view.
     */
    protected abstract FrameLayout getCameraLayout();

    /**
     *
     * @return a list of decorator to be used on the camera layout. No
     *         decorators should be used by default.
     */
    protected List<CameraLayoutDecorator> createCameraLayoutDecorators() {
        // A new mutable list on each call, so decorators added by one sampler do not leak into
        // another.
        return new ArrayList<CameraLayoutDecorator>();
    }

    /**
     * Will inflate a {@link AbstractCameraBiometricSamplerFactory}.
     */
    @Override
    public IBiometricSampler<ImageHolder, RectF[]> createBiometricSampler() {
        // A new factory per call. Its hooks forward to this activity, so each sampler gets its own
        // layout, decorators and policy.
        IBiometricSamplerFactory<ImageHolder, RectF[]> samplerFactory = new AbstractCameraBiometricSamplerFactory(this) {
            @Override
            protected FrameLayout createCameraLayout() {
                return getCameraLayout();
            }

            @Override
            protected List<CameraLayoutDecorator> createCameraLayoutDecorators() {
                // The qualified this is required. The anonymous class declares a method with the
                // same name, so an unqualified call would recurse into itself.
                return BaseImagingBiometricsActivity.this.createCameraLayoutDecorators();
            }

            @Override
            protected CameraSamplingPolicy createCameraPolicy() {
                return getCameraPolicy();
            }

        };
        // Device-specific sampler choice is left entirely to the factory.
        return samplerFactory.createBiometricSampler();
    }

    /**
     * @return a policy for the camera sampler, act on some of the parameters of
     *         the image.
     */
    protected abstract CameraSamplingPolicy getCameraPolicy();

}
