/*
 * Exposes one JNI-bound static method that returns a double focus score for a single focus-sweep
 * frame.
 */
package com.drateria.sdk.imaging2;

/**
 * Native bindings for 4F camera integration.
 */
public class FourFCameraSpecificIntegrationWrapper {
    /**
     * Throws UnsatisfiedLinkError if no matching native implementation has been loaded.
     */
    public static native double getFocusScoreForIndividualFrameDuringFocusSweep(
            Object frameData,
            int vertical,
            int horizontal,
            boolean changeBrightness,
            int brightnessOneShotFunction,
            int isCameraDriverNeedMoreTime,
            int[] jExposureGainFocusResult,
            double brightnessScalingFactorRatio);
}
