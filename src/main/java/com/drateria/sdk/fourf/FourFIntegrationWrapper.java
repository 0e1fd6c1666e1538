package com.drateria.sdk.fourf;

import android.content.Context;

import com.drateria.sdk.fourf.camera.IFourFCamera;

import java.util.Arrays;

/**
 * This class implements Java-accessible wrappers for C++ library functions such that they may be called with static JNI calls.
 */
public class FourFIntegrationWrapper {

    static {
        // The native library has to load before any native method runs, and that includes
        // version() in the static field initializer just below.
        System.loadLibrary("ffid_dynamic");
    }

    // Version string read once from the native library at class load
    public static final String PUBLIC_VERSION = version();

    /**
     * Initialize the FourFID library returns a status code indicating whether or not it was able to setup correctly.
     *
     * @param license :: The license string
     * @param app     :: The context of the android application
     * @return        :: A InitResult enum depicting the status of the function call.
     */
    public static InitResult init(String license, Context app) {
        // resolve returns null when the native code matches no InitResult constant, so callers get
        // null rather than an exception.
        return InitResult.resolve(initNative(license, app));
    }

    private static native int initNative(String license, Context app);

    /**
     * Closes the FourFID library.
     *
     * @return A ShutdownResult enum depicting the status of the function call.
     */
    public static ShutdownResult shutdown() {
        // An unknown native code resolves to null here too.
        return ShutdownResult.resolve(shutdownNative());
    }

    private static native int shutdownNative();

    /**
     * Register the camera with the library. You must register a java camera that implements IFourFCamera.
     */
    public static native void registerCamera(final IFourFCamera camera);

    /**
     * register ui with the library. You must pass it a callback wrapper that
     * links to ui instructions
     *
     * @param ui :: Extension of fourFUIWrapper.java
     */
    public static native void registerGui(FourFUIWrapper ui);


    // Registers a platform logger with the library so native log output is forwarded to Analytics.
    public static void registerPlatformLogger() {
        // Each call registers a new connector instance.
        PlatformLoggerConnector plc = new PlatformLoggerConnector();
        registerExternalLogger(plc);
    }

    public static native void registerExternalLogger(final PlatformLoggerConnector plc);


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Entry points and return classes for each workflow (through enum)
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static native void enroll(String ffid, ResponseCallbacks rc);

    public static native void authenticate(String ffid, ResponseCallbacks rc);

    public static native void doExport(String ffid, ResponseCallbacks rc);


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Utility functions
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static native BioMatchRes bioMatch(byte[] probe, byte[] gallery);

    public static native String version();

    public static native boolean isDebugBuild();

    public static native boolean isLoggingBuild();

    public static native String getVectorMetadata(byte[] ffid);


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Global Enums and DataClasses
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public enum InitResult {
        /**
         * These numbers must match the ints initNative returns, because resolve matches on them.
         * Negative codes are failures and zero or above is success.
         */
        FailLibraryInconsistentState(-7),
        FailDeviceFingerprint(-6),
        FailLicenceDecode(-5),
        FailLicenceExpired(-4),
        FailLicenceVersionMissmatch(-3),
        FailLicenceBiometricDisabled(-2),
        FailUnspecified(-1),
        Success(0),
        SuccessWithGrace(1),
        SuccessAlreadyInitted(2);

        private int code;

        InitResult(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over values(). It returns null, not an exception, when no constant has the
         * code.
         */
        public static InitResult resolve(int what) {
            for (InitResult s : values()) {
                if (s.code == what) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Zero and one are the success codes. The negative codes are failures.
     */
    public enum ShutdownResult {
        Success_Unloaded(0),
        Success_StillLoaded(1),
        Fail_TooManyShutdowns(-127),
        Fail_LibraryInconsistentState(-126);

        private int code;

        ShutdownResult(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        public static ShutdownResult resolve(int what) {
            for (ShutdownResult s : values()) {
                if (s.code == what) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * bioMatch is native, so this object is created from native code, and this is its only
     * constructor. Changing the parameter list changes the signature the native side has to use.
     */
    public static class BioMatchRes {
        public boolean authorized;
        public int error_no;
        public float score;
        public byte[] updatedGallery;

        public BioMatchRes(boolean new_authorized, int new_error_no, float new_score, byte[] new_updatedGallery) {
            authorized = new_authorized;
            error_no = new_error_no;
            score = new_score;
            updatedGallery = new_updatedGallery;
        }

        @Override
        public String toString() {
            // Prints every gallery byte, so the output grows with the gallery. A null gallery
            // prints as "null".
            return "BioMatchRes{" +
                           "authorized=" + authorized +
                           ", error_no=" + error_no +
                           ", score=" + score +
                           ", updatedGallery=" + Arrays.toString(updatedGallery) +
                           '}';
        }
    }
}
