package com.drateria.sdk.licensing2;

/**
 * Status codes reported by the native licensing library.
 */
public enum LicenseStatus {
    /**
     * The license validation has succeeded.
     */
    SUCCESS(0),
    /**
     * The validation has succeeded within a grace period.
     */
    SUCCESS_WITH_GRACE(1),
    /**
     * The action of validating the license has already been performed.
     */
    ALREADY_INITIALIZED(2),
    /**
     * The license has expired.
     */
    LICENSE_EXPIRED(-1),
    /**
     * The license is not valid
     */
    LICENCE_NOT_VALID(-2),
    /**
     * The provided API is not compatible with this LicenseManager.
     */
    VERSION_MISMATCH(-3),
    /**
     * The device fingerprint has not been verified.
     */
    DEVICE_FINGERPRINT_FAILURE(-4),
    /**
     * The content of the license can't be validated.
     */
    CRYPTOGRAPHIC_FAILURE(-5),
    /**
     * The license file is corrupted.
     */
    CORRUPTION_FAILURE(-6),
    /**
     * Some fields of the license are missing.
     */
    MISSING_REQUIRED_FIELDS(-7),
    /**
     * An unspecified failure occurred.
     */
    GENERAL_FAILURE(-8),
    /**
     * The license has not been verified.
     */
    NOT_VERIFIED(-9),
    /**
     * No listener was supplied.
     */
    LISTENER_IS_NULL(-100);

    /**
     * Mirrors the native return value: zero and positive codes report success, negative ones
     * failure.
     */
    private int code;

    LicenseStatus(int code) {
        this.code = code;
    }

    /**
     * Use this method to resolve the actual code of the native library to its enum value
     * @param code Native library code
     * @return LicenseStatus enum for the correlate code, or null if there is none
     */
    public static LicenseStatus resolve(int code){
        // Codes are distinct, so the first match is the only one.
        for(LicenseStatus status: LicenseStatus.values()){
            if(status.code == code){
                return status;
            }
        }

        // Any code not listed, such as 3 or -10, lands here; callers must handle null.
        return null;
    }

    /**
     * Returns the raw native value, e.g. -100 for LISTENER_IS_NULL.
     */
    public int getCode() {
        return code;
    }
}
