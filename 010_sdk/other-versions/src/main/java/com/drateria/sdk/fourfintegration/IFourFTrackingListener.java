/*
 * Receives a tracking state with RectF regions of interest, or a call to clear them.
 */
package com.drateria.sdk.fourfintegration;

import android.graphics.RectF;

import com.drateria.sdk.fourf.FourFInterface;

public interface IFourFTrackingListener {
    void updateRois(FourFInterface.TrackingState state, RectF [] roiArray);
    void clearRois();
}
