/*
 * Bundles a handler's verdict: success flag, integer code from the constants below and
 * description, all set by the constructor.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling;

public class BiometricOutcome {

    //success
    public static final int SUCCESS = 300;

    //errors: some are random
    public static final int FAIL_MATCH = 213;
    public static final int FATAL_ERROR = 187;
    public static final int NO_LICENCE = 188;
    public static final int FAIL_UNKNOWN = 245;
    public static final int FAIL_AUTH = 256;
    public static final int FAIL_ENROL = 267;
    public static final int FAIL_EXPORT = 278;
    /**
     * Math.random() lies in [0,1), so this is 200 to 209, fixed once when the class loads.
     */
    public static final int FAIL_LIVENESS = 200 + (int) Math.floor(Math.random() * 10);

    private String strDescription;
    private int resultCode;
    private boolean success;

    public BiometricOutcome(boolean success, int resultCode, String strDescription) {
        this.success = success;
        this.resultCode = resultCode;
        this.strDescription = strDescription;
    }

    public String getStrDescription() {
        return strDescription;
    }

    public int getCode() {
        return resultCode;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * Only FATAL_ERROR counts; a FAIL_MATCH outcome gives false here though getSuccess is false
     * too.
     */
    public boolean getIsError() {

        return FATAL_ERROR == resultCode;

    }
}
