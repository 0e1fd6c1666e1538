/*
 * License check outcomes, each with an integer code. Codes 0 to 2 cover success and
 * already-initialized states, and every negative code is a failure.
 */
package com.drateria.sdk.model.domain;

public enum LicenseStatus {

    SUCCESS(0),
    SUCCESS_WITH_GRACE(1),
    ALREADY_INITIALIZED(2),
    LICENSE_EXPIRED(-1),
    LICENCE_NOT_VALID(-2),
    VERSION_MISMATCH(-3),
    DEVICE_FINGERPRINT_FAILURE(-4),
    CRYPTOGRAPHIC_FAILURE(-5),
    CORRUPTION_FAILURE(-6),
    MISSING_REQUIRED_FIELDS(-7),
    GENERAL_FAILURE(-8),
    NOT_VERIFIED(-9),
    LISTENER_IS_NULL(-100);

    private int code;

    private LicenseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Linear scan over values(): resolve(-9) returns NOT_VERIFIED, and a code with no constant,
     * such as 5, returns null.
     */
    public static LicenseStatus resolve(int what) {
        LicenseStatus[] states = LicenseStatus.values();
        for (LicenseStatus state : states) {
            if (state.code == what) {
                return state;
            }
        }
        return null;
    }


}
