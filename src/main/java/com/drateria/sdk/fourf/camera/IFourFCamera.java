package com.drateria.sdk.fourf.camera;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * Camera abstraction used by the 4f capture flow, providing:
 *  -control over the camera lifecycle and preview frames
 *  -info about the camera Field Of View, capabilities, etc
 *  -a list of preview and full resolutions
 */
public interface IFourFCamera {

    /**
     * Opens the camera from which we are taking
     * the next preview or full resolution frames.
     *
     */
    void openCamera();

    /**
     * Completes initialization/configure the camera/sets it up
     */
    void completeInit();

    /**
     * Releases any/all camera specific resources.
     *
     */
    void closeCamera();

    /**
     * Initiates the flow for fetching preview frames from the camera,
     * until stopPreviewFrames() is called.
     */
    void startPreviewFrames();

    /**
     * Stops the flow for fetching preview frames from the camera.
     */
    void stopPreviewFrames();

    /**
     * Provide a list of (width, height) tuples for the CameraSpecificResolutions to which
     * incoming preview frames can be set.
     *
     * Only one resolution is set for the preview.
     * On some systems, it is possible to only set the preview resolution, or the photo resolution.
     * For this reason, this method and getFullResolutionList are split.
     *
     * @return resolution pairs for the preview stream
     */
    int[] getPreviewResolutionList();


    /**
     * Provide a list of (width, height) tuples for the CameraSpecificResolutions
     * for pictures taken via takePicture()

     * @return a list of resolution pairs for full pictures taken at runtime
     */
    int[] getFullResolutionList();


    /**
     * Sets the resolution of the preview frames.
     * This must be a resolution provided in getPreviewResolutionList()
     * @param x width of preview frame
     * @param y height of preview frame
     */
    void setPreviewResolution(int x, int y);

    /**
     * Sets the resolution of the image stream used for full resolution pictures.
     * This is typically a high resolution, although this is determined differently on
     * a per device basis.
     * This must be a resolution provided in getFullResolutionList()
     * @param x width of the full resolution pictures
     * @param y height of the full resolution pictures
     */
    void setFullResolution(int x, int y);

    /**
     * Sets a region in which to auto-expose for pictures taken via takePicture()
     * Bottom left of 0, 0, top right of 1, 1
     */
    void setExposureRegion(float bottom_left_x, float bottom_left_y, float top_right_x, float top_right_y);

    /**
     * Take a regular picture at full resolution.
     */
    void takePicture();

    /**
     * Take a picture at full resolution with a predetermined focus.
     * On capable devices, it will lock the focus to that.
     *
     * @param distance_focal the focal distance to set the camera to, from 0.0f for infinity to 1.0f for max focus.
     */
    void takePictureFixedFocus(float distance_focal);

    /**
     * Request a single preview frame to be taken with predetermined focus.
     * On capable devices, it will lock the focus to the provided value.
     *
     * @param target_focus the focal distance to set the camera to, from 0.0f for infinity to 1.0f for max focus.
     */
    void requestPreviewFixedFocus(float target_focus);

    /**
     * @return the field of view of the camera in degrees.
     */
    float getFov();

    /**
     * Returns the number of degrees to rotate the camera from the defaulted orientation
     * in order for it to display in portrait.
     *
     * @return the number of degrees to rotate clockwise
     */
    int getRotation();

    /**
     * Whether or not the focus can be changed manually by the software following this normal direction:
     *  0.0f == infinity focus
     *  1.0f == maximum focus
     *
     * @return whether we have the ability to choose a focus distance
     */
    boolean getManualFocusCapable();

    /**
     * Indicates whether the camera auto-focus can be trusted.
     * @return Whether auto-focus can be trusted to provide good images upon taking pictures
     */
    boolean getAutoFocusReliable();


    /**
     * Whether the camera can differentiate focus between far objects in reliable units.
     * @return Whether we are reliably able to know how far away an object in frame is.
     */
    boolean getDistanceFromFocusCapable();


    /**
     * Whether the camera has reliably calibrated its focus range.
     * @return Whether the camera focus distance is accurate enough to base decisions on
     */
    boolean getDistanceFromFocusAccurate();


    /**
     * The minimum focus distance from the front of the camera sensor that can be resolved by the camera.
     * @return The "very-in-focus" distance normalized to the range 0.0f - 1.0f (0.0f = infinity focus, 1.0f = maximum focus)
     */
    float getMinimumFocusDistance();


    /**
     * Set the preview view holder
     * @param previewFrameLayout target frame layout for updating aspect ratio
     */
    void setPreviewHolder(AspectRatioSafeFrameLayout previewFrameLayout);

}
