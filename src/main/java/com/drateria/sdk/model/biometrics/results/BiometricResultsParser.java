/*
 * Turns an activity result code into a single call on an IBiometricResultsHandler, delivered later
 * on the main thread through one shared Handler. On success the payload is the map held by the
 * DataHolder singleton, fetched on the calling thread before the callback is posted. On error the
 * message is read from the intent's extras. Because every callback is posted, parse returns before
 * any handler method runs.
 */
package com.drateria.sdk.model.biometrics.results;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.model.biometrics.results.handling.IBiometricResultsHandler;
import com.drateria.sdk.model.data.DataHolder;

import java.util.HashMap;

public class BiometricResultsParser {

    private final static String LOG_TAG = BiometricResultsParser.class.getSimpleName();

    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whichever thread
     * calls parse.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Private, so the class is used only through its static parse method.
     */
    private BiometricResultsParser() {
    }

    /**
     * Posts exactly one handler callback chosen by resultCode; any other code posts nothing.
     * Exceptions thrown inside a callback are logged and never reach the caller.
     */
    public final static void parse(int resultCode, final Intent resultingIntent,
                                   final IBiometricResultsHandler handler) {

        final HashMap<String, byte[][]> result;
        switch (resultCode) {
            case IVeridiumSDK.RESULT_OK: // success
                // The map reference is taken now, not when the callback runs.
                // DataHolder.clearDataList installs a new map instead of emptying this one, so a
                // clear between posting and running does not empty what handleSuccess receives.
                // Entries put by setDataForBiometricUID before any clear do show up in it.
                result = DataHolder.getInstance().getDataList();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null handler fails here with a NullPointerException, and the catch
                        // below logs it instead of letting it escape on the main thread.
                        try {
                            handler.handleSuccess(result);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            Log.e(LOG_TAG, "Trouble dispatching handleSuccess", t);
                        }
                    }
                });
                break;
            case IVeridiumSDK.RESULT_CANCELED: // cancelled
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.handleCancellation();
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Trouble dispatching handleCancellation", t);
                        }
                    }
                });
                break;
            case IVeridiumSDK.RESULT_FAILED: // failure
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.handleFailure();
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Trouble dispatching handleFailure", t);
                        }
                    }
                });
                break;
            // Integer.MIN_VALUE is the code treated as an error here, and it is the only case that
            // reads the intent.
            case Integer.MIN_VALUE: // error
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the intent or its extras is null, handleError receives
                            // "Unknown". A missing message key also yields
                            // "Unknown".
                            handler.handleError(
                                    resultingIntent != null && resultingIntent.getExtras() != null
                                            ? resultingIntent.getExtras().getString("com.drateria.sdk.ERRORMSG", "Unknown")
                                            : "Unknown");
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Trouble dispatching handleError", t);
                        }
                    }
                });
                break;
        }

    }
}
