package com.drateria.sdk.imagingcore;

import android.graphics.Canvas;

/**
 * The CameraLayoutDecorator interface allows you to control the camera layout.
 * This is optional.
 * i.e. if you want to draw rectangles on a preview surface, instruct the user where to set his fingers or whatever your creative mind will tell you.
 * Another good example is to set a transparent background that will be unveiled as soon as the camera is ready.
 */
public interface CameraLayoutDecorator {
    /**
     * Hooks come in before/after pairs around attaching and detaching the decorator's view.
     */
    void preAttachView();
    void postAttachView();
    void preDetachView();
    void postDetachView();
    void onCameraReady(float heightFactor);
    /**
     * w and h give the size of the canvas to draw on.
     */
    boolean decorate(Canvas canvas, int w, int h);
}
