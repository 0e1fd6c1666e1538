package com.drateria.sdk.licensing;

import androidx.annotation.Keep;

/**
 * Receives the data the native licensing code reports. Kept from shrinking so native code can
 * still call it.
 */
@Keep
public interface ILicensingListener {
    @Keep
    void onSuccess(String message);
}
