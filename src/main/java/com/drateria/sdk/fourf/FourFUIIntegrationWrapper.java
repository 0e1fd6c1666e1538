package com.drateria.sdk.fourf;

/**
 * This class implements Java-accessible wrappers for C++ library functions such that they may be called with static JNI calls.
 */
public class FourFUIIntegrationWrapper {

    static {
        // The shared C++ runtime loads before ffid_dynamic so that it is present when ffid_dynamic
        // is linked.
        System.loadLibrary("c++_shared");
        System.loadLibrary("ffid_dynamic");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Interaction methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Request that the ongoing 4FID library session be cancelled.
     */
    public static native void requestCancel();

    /**
     * Request that the ongoing 4FID library session request the user switch hands.
     */
    public static native void requestSwitchHand();

    /**
     * Request that the ongoing 4FID library flow display the help panel.
     */
    public static native void requestHelp();


    /**
     * Reports to the library that the current blocking UI Instruction has been handled with the given user action.
     */
    public static void handledBlockingUIInstruction(FourFUIInterface.UserAction action) {
        // action must not be null. Only its int code is passed to native code.
        handledBlockingUIInstructionWithAction(action.getCode());
    }

    private static native void handledBlockingUIInstructionWithAction(int action);


    /**
     * Grab the current information about how the UI should be rendered. This method needs to
     * be called frequently to get the most up to date information.
     *
     * @return ROI coordinates in groups of four, followed by one trailing value.
     */
    public static native float[] getRealTimeInfo();
}
