/*
 * Holds the shared constants and enums of the four-finger capture code. The enrol key suffixes are
 * built from the "4F" UID. Each enum pairs its constants with an integer code and has a static
 * resolve(int) that scans values() in order and returns the first match, or null for an unknown
 * code. Where an nStates constant exists, it is written by hand and equals the enum's number of
 * constants rather than being derived from values().length. Code and ordinal agree in most enums,
 * but they differ in CaptureType and InitResult, so the integer form has to come from getCode or
 * v().
 */
package com.drateria.sdk.fourf;

import android.support.annotation.Keep;

@Keep
public interface FourFInterface {

    String UID = "4F";
    /**
     * These are compile-time constants that evaluate to "4F_right" and "4F_left".
     */
    String SUFFIX_KEY_ENROL_RIGHT = UID + "_right";
    String SUFFIX_KEY_ENROL_LEFT = UID + "_left";

    /**
     * The codes run 0 to 16 in declaration order, with SUCCESS as the only zero. resolve(0) gives
     * SUCCESS, and resolve(17) gives null.
     */
    enum JNIresult {
        SUCCESS(0),
        ERROR_UNSPECIFIED(1),
        FAIL_NO_ROIS_FOUND(2),
        FAIL_FOCUS(3),
        ERROR_UNKNOWN_LIVENESS_ID(4),
        ERROR_JOINING_EXPORT_DATA(5),
        FAIL_UNSUPPORTED_FORMAT(6),
        FAIL_UNSUPPORTED_FORMAT_JOIN(7),
        ERROR_IMAGE_RETRIEVAL_FAILED(8),
        ERROR_IMAGE_FAILED_TO_STORE(9),
        ERROR_READING_FILE(10),
        ERROR_SAVING_FILE(11),
        ERROR_EXTRACTING_TEMPALTE(12),
        ERROR_INVALID_ROIS(13),
        ERROR_EXTRACTING_LIVENESS(14),
        FAIL_LIVENESS(15),
        FAIL_IMAGE_CHECKS(16);


        public static final int nStates = 17;
        private int code;

        JNIresult(int _code) {
            this.code = _code;
        }

        public int getCode() {
            return code;
        }

        /**
         * This is a linear scan over 17 values. A switch on the result throws NullPointerException
         * if the code was unknown and null came back.
         */
        public static JNIresult resolve(int what) {
            JNIresult[] states = values();
            for (JNIresult state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Codes 1 to 5 are the right hand from thumb to little finger, and codes 6 to 10 are the left
     * hand in the same order. NONE is 0.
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
        /**
         * The trailing comma before the semicolon is legal Java and adds no constant.
         */
        LITTLE_LEFT(10),;




        public static final int nStates = 11;
        private int code;

        IndividualFingerCaptured(int _code) {
            this.code = _code;
        }

        public int getCode() {
            return code;
        }

        public static IndividualFingerCaptured resolve(int what) {
            IndividualFingerCaptured[] states = values();
            for (IndividualFingerCaptured state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * The codes skip 1 and 3, so resolve(1) and resolve(3) return null. Ordinal and code differ
     * from ENROLMENT_TWO onward (ordinal 1, code 2). The highest code is 11 while nStates is 10,
     * so nStates counts constants and is not an upper bound on codes.
     */
    enum CaptureType{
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



        public static final int nStates = 10;
        private int code;
        CaptureType(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static CaptureType resolve(int what) {
            CaptureType[] states = values();
            for(CaptureType state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * CaptureConfig starts every config with NONE from this enum. The codes match the ordinals, 0
     * to 5.
     */
    enum OptimiseMode{
        NONE(0),
        INVALID(1),
        INDEX_MIDDLE(2),
        RING_LITTLE(3),
        THUMB(4),
        INDIVIDUAL_FINGER(5);



        public static final int nStates = 6;
        private int code;
        OptimiseMode(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static OptimiseMode resolve(int what){
            OptimiseMode[] states = values();
            for(OptimiseMode state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }


    /**
     * Codes 0 to 2. NONE is the value with code 0.
     */
    enum LivenessType{
        NONE(0),
        STEREO_HORZ(1),
        STEREO_VERT(2);

        public static final int nStates = 3;
        private int code;
        LivenessType(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static LivenessType resolve(int what){
            LivenessType[] states = values();
            for(LivenessType state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * The vertical stereo states take codes 5 and 6, after INVALID and STORE, so the two stereo
     * pairs do not sit next to each other in code order.
     */
    enum LivenessState{
        NO_LIVENESS(0),
        STEREO_IMG1(1),
        STEREO_IMG2(2),
        INVALID(3),
        STORE(4),
        STEREO_IMG_VERT1(5),
        STEREO_IMG_VERT2(6);


        public static final int nStates = 7;
        private int code;
        LivenessState(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static LivenessState resolve(int what){
            LivenessState[] states = values();
            for(LivenessState state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * NOLIVENESSDATA is separate from FAIL, so a test for success has to compare with PASS rather
     * than check for anything other than FAIL.
     */
    enum LivenessResult{
        NOLIVENESSDATA(0),
        PASS(1),
        FAIL(2);



        public static final int nStates = 3;
        private int code;
        LivenessResult(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static LivenessResult resolve(int what){
            LivenessResult[] states = values();
            for(LivenessResult state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * NOLIVENESSDATA has code 0 here, just as in LivenessResult, but the two enums are distinct
     * types and their resolve methods are not interchangeable.
     */
    enum LivenessFailType{
        NOLIVENESSDATA(0),
        COLOR(1),
        STEREO(2);



        public static final int nStates = 3;
        private int code;
        LivenessFailType(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static LivenessFailType resolve(int what){
            LivenessFailType[] states = values();
            for(LivenessFailType state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * There are only two codes. resolve(2) or any other value returns null.
     */
    enum CaptureMode{
        MODE_FLASH(0),
        MODE_TORCH(1);



        public static final int nStates = 2;
        private int code;
        CaptureMode(int _code){
            this.code = _code;
        }
        public int getCode(){
            return this.code;
        }
        public static CaptureMode resolve(int what){
            CaptureMode[] states = values();
            for(CaptureMode state : states){
                if(state.code == what){
                    return state;
                }
            }
            return null;
        }
    }


    /**
     * Negative codes are the failures and codes of 0 and above are the successes, so code >= 0
     * picks out the success constants. For example, resolve(-4) gives FAIL_LICENCE_EXPIRED, and
     * resolve(2) gives SUCCESS_ALREADY_INITTED. This enum has no nStates.
     */
    enum InitResult {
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

        InitResult(int _code) {
            this.code = _code;
        }

        public int getCode() {
            return code;
        }

        public static InitResult resolve(int what) {
            InitResult[] states = values();
            for (InitResult state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Codes 0 to 14 match the ordinals. nStates comes after resolve here, but it still counts all
     * 15 constants.
     */
    enum TrackingState{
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

        private int code;

        TrackingState(int _code) {
            this.code = _code;
        }

        public int getCode() {
            return code;
        }

        public static TrackingState resolve(int what) {
            TrackingState[] states = values();
            for (TrackingState state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        public static final int nStates = 15;
    }

    /**
     * The accessor is v() rather than getCode(). The four codes cover the non-thumb fingers only,
     * so resolve(4) returns null.
     */
    enum Finger{
        INDEX(0),
        MIDDLE(1),
        RING(2),
        LITTLE(3);

        private int code;

        Finger(int _code) {
            this.code = _code;
        }

        public int v() {
            return code;
        }

        public static Finger resolve(int what) {
            Finger[] states = values();
            for (Finger state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        public static final int nStates = 4;
    }

    /**
     * There is a single constant, so resolve returns DISTANCE only for 0.
     */
    enum Feedback {
        DISTANCE(0);

        private int code;

        Feedback(int _code) {
            this.code = _code;
        }

        public int v() {
            return code;
        }

        public static Feedback resolve(int what) {
            Feedback[] states = values();
            for (Feedback state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        public static final int nStates = 1;
    }

    enum GuideDesign {
        FINGERS_WHITE(0),
        FINGERS_DARK(1),
        MITTEN_DARK(2),
        MITTEN_DARK_LARGE(3);

        public static final int nStates = 4;

        private int code;

        GuideDesign(int _code) {
            this.code = _code;
        }

        public int getCode() {
            return code;
        }

        public static GuideDesign resolve(int what) {
            GuideDesign[] states = values();
            for (GuideDesign state : states) {
                if (state.code == what) {
                    return state;
                }
            }
            return null;
        }

        /**
         * This is a static overload and does not replace the enum's own toString(), so
         * design.toString() still gives the constant name. For example, FINGERS_DARK maps to "fd"
         * and MITTEN_DARK_LARGE to "ml". A null design throws NullPointerException at the switch.
         */
        public static String toString( FourFInterface.GuideDesign design ) {

            // The switch covers all four constants, so this default comes back only if a constant
            // is added without a case.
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
