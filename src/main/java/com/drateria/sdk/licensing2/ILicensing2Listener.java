/*
 * Callback handed to the native licensing calls; receives one message string.
 */
package com.drateria.sdk.licensing2;

import androidx.annotation.Keep;

@Keep
public interface ILicensing2Listener {
    @Keep
    void onSuccess(String message);
}
