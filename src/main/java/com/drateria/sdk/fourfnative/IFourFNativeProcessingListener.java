/*
 * Two callbacks telling a listener whether a sample was accepted or rejected.
 */
package com.drateria.sdk.fourfnative;

public interface IFourFNativeProcessingListener {
    void onSampleAccepted();
    void onSampleRejected();

}
