package com.drateria.sdk.fingerprint;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.licensing.exception.LicenseException;

/**
 * The platform fingerprint ("TOUCHID") as the settings screen asks about it.
 */
public final class FingerprintScannerWrapper {

    private FingerprintScannerWrapper() {
    }

    /**
     * Whether the device has a fingerprint enrolled, asked of the platform with the application
     * context of the SDK singleton: BiometricManager (strong biometrics) from Android 11,
     * FingerprintManager from Android 6; false before that or without an SDK instance.
     */
    public static boolean hasFingerprintRegistered() {
        Context context;
        try {
            context = ((VeridiumSDKImpl) VeridiumSDK.getSingleton()).getModel().getContext();
        } catch (LicenseException e) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
            return biometricManager != null
                    && biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }
}
