package com.drateria.sdk.licensing;

import android.content.Context;

/**
 * A JNI wrapper to the native implementation of the licensing mechanism.
 */
public class LicensingWrapper {

    static {
        // Load native library.
        System.loadLibrary("sodium");
        // Loaded in dependency order: sodium and the shared C++ runtime are already in the process
        // before veridiumlicensing loads, so its native dependencies resolve when it links.
        System.loadLibrary("c++_shared");
        System.loadLibrary("veridiumlicensing");
    }

    /**
     * Validates a licence in native code.
     *
     * @param licence  the licence to validate
     * @param callback receiver of the callbacks from the native implementation
     * @return the native result code
     */
    public static native int validateLicence(Context context, String licence,
                                             ILicensingListener callback);

    /**
     * Decrypts an encrypted licence in native code.
     * @param encryptedLicence the encrypted licence
     * @param callback receiver of the callbacks from the native implementation
     */
    public static native int decryptMessage(Context context, String encryptedLicence, ILicensingListener callback);

    /**
     * Separates the features from a decrypted licence.
     *
     * @param message The plaintext version of a licence.
     * @return A string containing the features.
     */
    public static native String extractLicenceFeatures(String message);
}
