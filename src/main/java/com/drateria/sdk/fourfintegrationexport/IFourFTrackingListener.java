/*
 * Callback for tracking results: updateRois delivers a tracking state with its regions, and
 * clearRois removes them.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.graphics.RectF;

import com.drateria.sdk.fourfexport.FourFExportInterface;

public interface IFourFTrackingListener {
    void updateRois(FourFExportInterface.TrackingState result, RectF[] rois);

    void clearRois();
}
