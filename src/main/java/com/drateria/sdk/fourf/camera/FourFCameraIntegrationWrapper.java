/*
 * Static native entry points that hand preview, full and focus-sweep camera frames, with focus
 * distances, to native code, plus a fatal-error signal.
 */
package com.drateria.sdk.fourf.camera;

import com.drateria.sdk.imagingcore.model.ImagePlane;

/**
 * This class handles JNI calls into the 4f libs.
 */
public class FourFCameraIntegrationWrapper
{

    /**
     * Calling these before the native library is loaded throws UnsatisfiedLinkError.
     */
    native public static void processPreviewFrame(byte[] preview_frame);

    native public static void sendFullFrame(byte[] frame, float focus_distance);

    native public static void processCamera2PreviewFrame(ImagePlane image_planes[], float focus_distance);

    native public static void processCamera2FocusSweepFrame(ImagePlane image_planes[], float focus_distance);

    native public static void fatalError();

}
