package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera1 API version of the preview view (OLD WAY)
 */

public class Camera1PreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = Camera1PreviewView.class.getName();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;

    /**
     * Constructor that wraps the whole camera1 preview into a simple view.
     */
    public Camera1PreviewView(Context context, Camera camera, Camera.PreviewCallback prev_callback) {
        super(context);

        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

        this.previewCallback = prev_callback;
    }

    /**
     * The display must be attached before startPreview. With the buffer callback, frames are
     * delivered only while a buffer added through addCallbackBuffer is queued. Any failure here
     * goes to fatalError rather than being thrown.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        try {
            // setPreviewCallbackWithBuffer reuses a supplied buffer so large objects are not allocated per frame.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

            mCamera.setPreviewCallbackWithBuffer(previewCallback); // user has supplied reusable buffer, begin capture.

        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "Error setting camera1 preview: " + e.getMessage());
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * The camera is released by its owner, FourFCamera1.closeCamera, not by this view.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        /// Empty. Take care of releasing the Camera preview in your activity.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    }

}
