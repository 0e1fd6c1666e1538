package com.drateria.sdk.fourf;

/**
 * Object used by the SDK to signal successful recognition of a captured user,
 * or failure to recognise.
 *
 */
public class FourFCallbacks implements ResponseCallbacks {

    public Command onSuccessCommand;
    public Command onFailedCommand;


    /**
     * Neither command is null-checked, so both must be non-null or the first callback throws
     * NullPointerException.
     */
    public FourFCallbacks(Command onSuccessCommand, Command onFailedCommand) {
        this.onSuccessCommand = onSuccessCommand;
        this.onFailedCommand = onFailedCommand;
    }

    @Override
    public void onSuccess(byte[][] result) {
        onSuccessCommand.execute(result);
    }

    @Override
    public void onFailure(int failureReason) {
        // The integer code is resolved to a FailureCallbackReason first, so the failure command
        // always receives the enum and never the raw int.
        onFailure(ResponseCallbacks.FailureCallbackReason.resolve(failureReason));
    }

    private void onFailure(ResponseCallbacks.FailureCallbackReason failureReason) {
        onFailedCommand.execute(failureReason);
    }

    public interface Command {
        // Can use Objects to pass parameters
        void execute(Object param);
    }

}
