/*
 * Bridge to a native licensing library, loaded once at class initialization, exposing static
 * license validation and message decryption calls.
 */
package com.drateria.sdk.licensing2;

import android.content.Context;
import androidx.annotation.Keep;

@Keep
public class Licensing2Wrapper {
    static{
        // If loading fails, class initialization throws and none of these methods can run.
        System.loadLibrary("VeridiumLicensing");
    }

    @Keep
    public static native int validateLicence(Context ctx, String licensePath, ILicensing2Listener listener);

    @Keep
    public static native int validateLicenceDeaf(Context ctx, String licensePath);

    @Keep
    public static native int decryptMessage(Context ctx, String encryptedMessage, ILicensing2Listener listener);
}
