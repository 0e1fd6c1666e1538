/*
 * Holds constants and int-coded enums used by the finger-capture code; its version fields come
 * from FourFIntegrationWrapper. Each enum pairs its constants with fixed integer codes and turns a
 * code back into a constant with a resolve method that scans values() and returns null for any
 * code no constant carries, so callers must null-check the result. The non-constant fields are
 * computed once, when the interface is first initialized. JNIresult also sorts raw result codes
 * into success, error and fail groups without resolving them first.
 */
package com.drateria.sdk.fourfexport;

import androidx.annotation.Keep;

import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.model.help.StringHelper;

/**
 * The androidx Keep annotation retains this interface when the app is shrunk at build time.
 */
@Keep
public interface FourFExportInterface {

    /**
     * Shared prefix for the two SUFFIX_KEY constants below, which append _left or _right to it.
     */
    String UID = "4E";

    String SUFFIX_KEY_ENROL_LEFT = UID + "_left";
    String SUFFIX_KEY_ENROL_RIGHT = UID + "_right";

    /**
     * Not a compile-time constant, so the first read of this field or of
     * IS_FOURFLIVENESS_SUPPORTED initializes the interface and makes this call; the string then
     * stays fixed for the process.
     */
    String PUBLIC_VERSION = FourFIntegrationWrapper.GetVersion();

    String FOURF_LIVENESS_COMPATIBLE_VERSION = "4.1.2";

    /**
     * True unless compareVersionNames returns exactly -1 for the pair
     * (FOURF_LIVENESS_COMPATIBLE_VERSION, PUBLIC_VERSION); any other return value, including 0 or
     * 1, counts as supported. It is computed once from PUBLIC_VERSION at initialization.
     */
    boolean IS_FOURFLIVENESS_SUPPORTED = StringHelper.compareVersionNames(FOURF_LIVENESS_COMPATIBLE_VERSION, PUBLIC_VERSION) != -1;

    /**
     * Single-constant enum; like Finger, it exposes its code through v() rather than getCode().
     */
    enum Feedback {
        DISTANCE(0);

        /**
         * Count of constants, set by hand in each enum rather than taken from values().length.
         */
        public static final int nStates = 1;

        private int code;

        private Feedback(int code) {
            this.code = code;
        }

        public int v() {
            return this.code;
        }

        /**
         * Linear scan of values(); resolve(0) gives DISTANCE and any other int, such as 1, gives
         * null.
         */
        public static Feedback resolve(int what) {
            for (Feedback state : Feedback.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    /**
     * Codes 0 to 3 follow declaration order, so v() equals ordinal() for each constant.
     */
    enum Finger {

        INDEX(0),
        MIDDLE(1),
        RING(2),
        LITTLE(3);

        public static final int nStates = 4;

        private int code;

        private Finger(int code) {
            this.code = code;
        }

        public int v() {
            return this.code;
        }

        public static Finger resolve(int what) {
            for (Finger state : Finger.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;


    /**
     * Codes 0 to 14 follow declaration order and nStates matches the fifteen constants, so a code
     * can index an array of nStates entries.
     */
    enum TrackingState {

        PREVIEW_STAGE_NORMAL(0),
        PREVIEW_STAGE_NULL(1),
        PREVIEW_STAGE_STABILIZED(2),
        PREVIEW_STAGE_TOO_CLOSE(3),
        PREVIEW_STAGE_TOO_FAR(4),
        PREVIEW_STAGE_FINGERS_APART(5),
        PREVIEW_STAGE_TOO_HIGH(6),
        PREVIEW_STAGE_TOO_LOW(7),
        PREVIEW_STAGE_TOO_LEFT(8),
        PREVIEW_STAGE_TOO_RIGHT(9),
        PREVIEW_STAGE_PICTURE_REQUESTED(10),
        PREVIEW_STAGE_INVALID_ROIS(11),
        PREVIEW_STAGE_FRAME_DIM(12),
        PREVIEW_STAGE_TAKING_PICTURE(13),
        PREVIEW_STAGE_NOT_CENTERED(14);

        public static final int nStates = 15;

        private int code;

        private TrackingState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static TrackingState resolve(int what) {
            for (TrackingState state : TrackingState.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    /**
     * The sign of the code separates outcomes: every FAIL_ constant is negative, from -11 to -1,
     * and the three SUCCESS constants are 0, 1 and 2, so code >= 0 picks out exactly the success
     * constants. Unlike its neighbours, this enum has no nStates.
     */
    enum InitResult {

        FAIL_INIT_THREW_EXCEPTION(-11),
        FAIL_LIBRARY_INCONSISTENT_STATE(-10),
        FAIL_DEVICEFINGERPRINT(-9),
        FAIL_PREFERENCES_INVALID(-8),
        FAIL_CASCADE_INITIALISE(-7),
        FAIL_CASCADE_LOAD(-6),
        FAIL_LICENCE_DECODE(-5),
        FAIL_LICENCE_EXPIRED(-4),
        FAIL_LICENCE_VERSION_MISMATCH(-3),
        FAIL_LICENCE_BIOMETRIC_DISABLED(-2),
        FAIL_UNSPECIFIED(-1),
        SUCCESS(0),
        SUCCESS_WITH_GRACE(1),
        SUCCESS_ALREADY_INITTED(2);

        private int code;

        private InitResult(int code) {
            this.code = code;
        }

        /**
         * resolve(-12) or resolve(3) returns null because no constant carries those codes.
         */
        public static InitResult resolve(int what) {
            for (InitResult state : InitResult.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        public int getCode() {
            return this.code;
        }


    }

    ;

    /**
     * Codes 0 to 17 are all used in declaration order and nStates is 18, so each constant's code
     * equals its ordinal.
     */
    enum JNIresult {

        SUCCESS(0),
        ERROR_UNSPECIFIED(1),
        FAIL_NO_ROIS_FOUND(2),
        FAIL_FOCUS(3),
        ERROR_UNKNOWN_LIVENESS_ID(4),
        ERROR_JOINING_EXPORT_DATA(5),
        ERROR_UNSUPPORTED_FORMAT(6),
        ERROR_UNSUPPORTED_FORMAT_JOIN(7),
        ERROR_IMAGE_RETRIEVAL_FAILED(8),
        ERROR_IMAGE_FAILED_TO_STORE(9),
        ERROR_READING_FILE(10),
        ERROR_SAVING_FILE(11),
        ERROR_EXTRACTING_TEMPALTE(12),
        ERROR_INVALID_ROIS(13),
        ERROR_EXTRACTING_LIVENESS(14),
        FAIL_LIVENESS(15),
        FAIL_IMAGE_CHECKS(16),
        FAIL_RELIABILITY_RATIO(17);

        public static final int nStates = 18;

        private int code;

        private JNIresult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static JNIresult resolve(int what) {
            for (JNIresult state : JNIresult.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        /**
         * Compares the raw int, so it also accepts codes that resolve would not map; only 0 yields
         * true.
         */
        public static boolean isSuccess(int code) {
            if (code == JNIresult.SUCCESS.getCode()) {
                return true;
            }
            return false;
        }

        /**
         * Covers all twelve ERROR_ constants, codes 1 and 4 to 14. Together with isSuccess and
         * isFail, every code from 0 to 17 makes exactly one of the three return true, while a code
         * outside that range, such as 18 or -1, makes all three false.
         */
        public static boolean isError(int code) {
            if (code == JNIresult.ERROR_UNSPECIFIED.getCode()
                    || code == JNIresult.ERROR_UNKNOWN_LIVENESS_ID.getCode()
                    || code == JNIresult.ERROR_JOINING_EXPORT_DATA.getCode()
                    || code == JNIresult.ERROR_IMAGE_RETRIEVAL_FAILED.getCode()
                    || code == JNIresult.ERROR_IMAGE_FAILED_TO_STORE.getCode()
                    || code == JNIresult.ERROR_READING_FILE.getCode()
                    || code == JNIresult.ERROR_SAVING_FILE.getCode()
                    || code == JNIresult.ERROR_EXTRACTING_TEMPALTE.getCode()
                    || code == JNIresult.ERROR_INVALID_ROIS.getCode()
                    || code == JNIresult.ERROR_UNSUPPORTED_FORMAT.getCode()
                    || code == JNIresult.ERROR_UNSUPPORTED_FORMAT_JOIN.getCode()
                    || code == JNIresult.ERROR_EXTRACTING_LIVENESS.getCode())
                return true;
            return false;
        }

        /**
         * Covers all five FAIL_ constants, codes 2, 3, 15, 16 and 17; for example 15
         * (FAIL_LIVENESS) gives true here and false from isError.
         */
        public static boolean isFail(int code) {
            if (code == JNIresult.FAIL_NO_ROIS_FOUND.getCode()
                    || code == JNIresult.FAIL_FOCUS.getCode()
                    || code == JNIresult.FAIL_LIVENESS.getCode()
                    || code == JNIresult.FAIL_IMAGE_CHECKS.getCode()
                    || code == JNIresult.FAIL_RELIABILITY_RATIO.getCode())
                return true;
            return false;
        }

    }

    ;

    enum CaptureMode {

        MODE_FLASH(0),
        MODE_TORCH(1);

        public static final int nStates = 2;

        private int code;

        private CaptureMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static CaptureMode resolve(int what) {
            for (CaptureMode state : CaptureMode.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }


    }

    ;

    enum LivenessState {

        NO_LIVENESS(0),
        STEREO_IMG1(1),
        STEREO_IMG2(2),
        INVALID(3),
        STORE(4),
        STEREO_IMG_VERT1(5),
        STEREO_IMG_VERT2(6);

        public static final int nStates = 7;

        private int code;

        private LivenessState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static LivenessState resolve(int what) {
            for (LivenessState state : LivenessState.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    enum LivenessSetting {

        LIVENESS_OFF(0),
        LIVENESS_ON(1);


        public static final int nStates = 2;

        private int code;

        private LivenessSetting(int code) {
            this.code = code;
        }

        public static LivenessSetting resolve(int what) {
            for (LivenessSetting state : LivenessSetting.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        public int getCode() {
            return this.code;
        }

    }

    ;

    enum LivenessResult {

        NO_DATA(0),
        PASS(1),
        FAIL(2),
        FAIL_NO_LICENCE(3),
        FAIL_FFID_FATAL_ERROR(4),
        FAIL_OPENCV_ERROR(5);

        public static final int nStates = 6;

        private int code;

        private LivenessResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static LivenessResult resolve(int what) {
            for (LivenessResult state : LivenessResult.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    enum LivenessFailType {

        NOLIVENESSDATA(0),
        COLOR(1),
        STEREO(2);

        public static final int nStates = 3;

        private int code;

        private LivenessFailType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static LivenessFailType resolve(int what) {
            for (LivenessFailType state : LivenessFailType.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    /**
     * NONE is 0, then right hand 1 to 5 and left hand 6 to 10, each running thumb to little. So
     * for a code c from 1 to 10, c > 5 means left and (c - 1) % 5 gives the position from 0
     * (thumb) to 4 (little); RING_LEFT is 9, and (9 - 1) % 5 = 3.
     */
    enum IndividualFingerCaptured {

        NONE(0),
        THUMB_RIGHT(1),
        INDEX_RIGHT(2),
        MIDDLE_RIGHT(3),
        RING_RIGHT(4),
        LITTLE_RIGHT(5),
        THUMB_LEFT(6),
        INDEX_LEFT(7),
        MIDDLE_LEFT(8),
        RING_LEFT(9),
        LITTLE_LEFT(10);


        public static final int nStates = 11;

        private int code;

        private IndividualFingerCaptured(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static IndividualFingerCaptured resolve(int what) {
            for (IndividualFingerCaptured state : IndividualFingerCaptured.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    /**
     * Codes are not contiguous: 1 and 3 are unused and the values run up to 11, so a code is not
     * the ordinal. For example, ENROLMENT_TWO has code 2 but ordinal 1, and THUMB_RIGHT has code
     * 11 but ordinal 9.
     */
    enum CaptureType {

        ENROLMENT_ONE(0),
        ENROLMENT_TWO(2),
        EIGHTF_LEFT(4),
        EIGHTF_RIGHT(5),
        EXPORT_LEFT(6),
        EXPORT_RIGHT(7),
        AUTH(8),
        NONE(9),
        THUMB_LEFT(10),
        THUMB_RIGHT(11);


        /**
         * Counts the ten constants, not one past the largest code, so an array of nStates entries
         * cannot be indexed by code.
         */
        public static final int nStates = 10;

        private int code;

        private CaptureType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * resolve(1) and resolve(3) return null, as does any value above 11.
         */
        public static CaptureType resolve(int what) {
            for (CaptureType state : CaptureType.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    ;

    /**
     * Codes 0 to 5 follow declaration order, so getCode() equals ordinal() here.
     */
    enum OptimiseMode {

        NONE(0),
        INVALID(1),
        INDEX_MIDDLE(2),
        RING_LITTLE(3),
        THUMB(4),
        INDIVIDUAL_FINGER(5);

        public static final int nStates = 6;

        private int code;

        private OptimiseMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static OptimiseMode resolve(int what) {
            for (OptimiseMode state : OptimiseMode.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

    }

    enum GuideDesign {
        FINGERS_WHITE(0),
        FINGERS_DARK(1),
        MITTEN_DARK(2),
        MITTEN_DARK_LARGE(3);

        public static final int nStates = 4;

        private final int code;

        private GuideDesign(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static GuideDesign resolve(int what) {
            for (GuideDesign state : GuideDesign.values()) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        /**
         * Static overload that takes the design as an argument; the inherited instance toString()
         * still returns the constant name. It maps each design to a short tag, for example
         * MITTEN_DARK_LARGE gives "ml". A null argument throws NullPointerException at the switch,
         * so a null from resolve must be checked before calling this.
         */
        public static String toString(GuideDesign design) {
            // Every current constant has a case, so this initial value is returned only for a
            // constant that has none.
            String ext = "unknown";
            switch (design) {
                case FINGERS_DARK:
                    ext = "fd";
                    break;
                case FINGERS_WHITE:
                    ext = "fw";
                    break;
                case MITTEN_DARK:
                    ext = "m";
                    break;
                case MITTEN_DARK_LARGE:
                    ext = "ml";
                    break;
            }

            return ext;
        }
    }
}
