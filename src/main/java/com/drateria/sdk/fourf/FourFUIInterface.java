/*
 * Defines the contract a capture screen implements so the native library can drive it.
 * FourFUIWrapper receives plain int codes, maps them to the nested enums with each enum's resolve,
 * and then calls the matching method here. Each resolve scans values() in turn and returns null
 * for a code that has no constant, so an implementation can receive null enum arguments. The
 * screen answers the library through FourFUIIntegrationWrapper, for example by sending a
 * UserAction code after a blocking instruction.
 */
package com.drateria.sdk.fourf;

import android.graphics.RectF;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * This class outlines the interaction between the UI and the library. This class acts as an (enhanced) listener to delegate work
 * to the actual UI. All inputs to the UI hook through here; all outputs should be called directly on the FourFUIIntegrationWrapper
 */
public interface FourFUIInterface {

    /**
     * Non-blocking capture guidance; FourFUIWrapper resolves these codes and delivers them on the
     * main thread.
     */
    enum uiInstruction {
        Wait(0),
        OutOfFocus(1),
        Yes(2),
        RoiTooBig(3),
        RoiTooSmall(4),
        FingersTooFarApart(5),
        FingersHigh(6),
        FingersLow(7),
        FingersFarLeft(8),
        FingersFarRight(9),
        ImageRequestedWaiting(10),
        InvalidROIS(11),
        ImageTooDim(12),
        WrongHand(13),
        FingersHoldApart(14);

        private int code;

        uiInstruction(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over the 15 constants: 12 gives ImageTooDim, while 15 or -1 gives null.
         */
        public static uiInstruction resolve(int what) {
            for (uiInstruction s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }
    }

    /**
     * Instructions the screen acknowledges by calling
     * FourFUIIntegrationWrapper.handledBlockingUIInstruction with a UserAction.
     */
    enum blockingUIInstruction {
        NONE(0),
        SWITCH_CAPTURE_TARGET(1),
        ENROLLMENT_STEP2_OF_2(2),
        ENROLLMENT_STEP2_OF_3(3),
        ENROLLMENT_STEP3_OF_3(4),
        INTERNAL_MISMATCH(5),
        DISPLAY_HELP(6);

        private int code;

        blockingUIInstruction(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        public static blockingUIInstruction resolve(int what) {
            for (blockingUIInstruction s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }
    }

    /**
     * Which hand or finger the flow targets: codes 1-5 are right-hand digits, 6-10 are left-hand
     * digits, 11 and 12 are whole hands, and 0 is none.
     */
    enum printToCapture {
        INVALID(0),
        THUMB_RIGHT(1),
        INDEX_RIGHT(2),
        MIDDLE_RIGHT(3),
        RING_RIGHT(4),
        LITTLE_RIGHT(5),
        THUMB_LEFT(6),
        INDEX_LEFT(7),
        MIDDLE_LEFT(8),
        RING_LEFT(9),
        LITTLE_LEFT(10),
        HAND_RIGHT(11),
        HAND_LEFT(12);

        private int code;

        printToCapture(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        public static printToCapture resolve(int what) {
            for (printToCapture s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }

        /**
         * INVALID is grouped with the right-hand cases, so false alone does not mean a right hand
         * was chosen.
         */
        public boolean isLeftHand() {
            switch (this) {
                case INVALID:
                case HAND_RIGHT:
                case THUMB_RIGHT:
                case INDEX_RIGHT:
                case MIDDLE_RIGHT:
                case RING_RIGHT:
                case LITTLE_RIGHT:
                    return false;
                case HAND_LEFT:
                case THUMB_LEFT:
                case INDEX_LEFT:
                case MIDDLE_LEFT:
                case RING_LEFT:
                case LITTLE_LEFT:
                    return true;
            }
            // All 13 constants return inside the switch, so this line is reached only by a
            // constant added later without its own case.
            return false;
        }

        public boolean isThumb() {
            switch (this) {
                case INVALID:
                case HAND_RIGHT:
                case INDEX_RIGHT:
                case MIDDLE_RIGHT:
                case RING_RIGHT:
                case LITTLE_RIGHT:
                case HAND_LEFT:
                case INDEX_LEFT:
                case MIDDLE_LEFT:
                case RING_LEFT:
                case LITTLE_LEFT:
                    return false;
                case THUMB_RIGHT:
                case THUMB_LEFT:
                    return true;
            }
            return false;
        }

        /**
         * True for the ten single thumb and finger constants; INVALID and the two whole-hand
         * values give false.
         */
        public boolean isDigit() {
            switch (this) {
                case INVALID:
                case HAND_RIGHT:
                case HAND_LEFT:
                    return false;
                case THUMB_RIGHT:
                case INDEX_RIGHT:
                case MIDDLE_RIGHT:
                case RING_RIGHT:
                case LITTLE_RIGHT:
                case THUMB_LEFT:
                case INDEX_LEFT:
                case MIDDLE_LEFT:
                case RING_LEFT:
                case LITTLE_LEFT:
                    return true;
            }
            return false;
        }
    }

    /**
     * Kind of capture set through configureUI; the int from the native side is resolved by
     * FourFUIWrapper before it arrives here.
     */
    enum captureMode {
        Hand(0),
        Thumb(1),
        Finger(2),
        AgentHand(3),
        AgentFinger(4);


        private int code;

        captureMode(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        public static captureMode resolve(int what) {
            for (captureMode s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }
    }

    /**
     * Answer to a blocking instruction; getCode is the value FourFUIIntegrationWrapper sends to
     * the native side.
     */
    enum UserAction {
        NEXT(0),
        CANCEL(1);

        private int code;

        UserAction(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        public static UserAction resolve(int what) {
            for (UserAction s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }
    }

    /**
     * Outcome handed to dismiss when a flow ends.
     */
    enum FourFFinishReason {
        SUCCESS_ENROLL(0),
        SUCCESS_AUTHENTICATE(1),
        SUCCESS_EXPORT(2),
        FAIL_ENROLL(3),
        FAIL_AUTHENTICATE(4),
        FAIL_LIVENESS(5),
        CANCEL(6),
        TIMEOUT(7),
        ERROR(8);

        private int code;

        FourFFinishReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static FourFFinishReason resolve(int what) {
            for (FourFFinishReason s : values()) {
                if (s.code == what) {
                    return s;
                }
            }
            return null;
        }
    }

    void handleUIInstruction(uiInstruction instruction);

    void handleBlockingUIInstruction(blockingUIInstruction instruction);

    void onProcessingStart();

    void onProcessingStop();

    void onTakePictureStart();

    void onTakePictureStop();

    void onImageAcceptance();

    void onImageRejection();

    /**
     * targetRect arrives already rotated by FourFUIWrapper: the library's (x, y, w, h) becomes
     * left 1-(y+h), top x, right 1-y, bottom x+w.
     */
    void configureUI(captureMode mode, printToCapture print, RectF targetRect, boolean canSwitchHand);

    // Real Time UI Information
    void displayRealTimeInformation(RectF[] rois, float assurance);

    void setPreviewResolution(int width, int height);

    void setShowInstructionScreen(boolean showInstructionScreen);

    /**
     * Reached through FourFUIWrapper.getPreviewHolder, which yields null instead when this screen
     * has already been collected.
     */
    AspectRatioSafeFrameLayout getPreviewHolder();

    void onReady(onFourFFragmentReadyListener listener);

    void dismiss(FourFFinishReason reason);
}
