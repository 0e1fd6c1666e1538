/*
 * Callbacks reporting whether the 4F fragment became ready or failed.
 */
package com.drateria.sdk.fourf;

public interface onFourFFragmentReadyListener {
    void onFourFFragmentReady();
    void onFourFFragmentFail();
}
