package com.drateria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drateria.sdk.core.biometrics.engine.handling.DataHolder;

import java.util.List;

/**
 * Helper class to deal with the results of an Enrollment/Verification operation. The results of the operation are passed to an
 * IBiometricResultsHandler
 */
public class BiometricResultsParser {

	private static final String	TAG		= BiometricResultsParser.class.getSimpleName();
	/**
	 * Bound to the main looper, so every handler callback runs on the UI thread whichever thread
	 * calls parse.
	 */
	private static Handler		mainHandler	= new Handler(Looper.getMainLooper());

	private BiometricResultsParser() {}

	/**
	 * Pass the results from an activity result to a IBiometricResultsHandler
	 * 
	 * @param resultCode
	 *            the result code from the activity, such as {@link Activity#RESULT_OK}
	 * @param resultingIntent
	 *            the intent containing the results
	 * @param handler
	 *            a IBiometricResultsHandler instance that will be invoked depending on the result code provided
	 */
	public static final void parse(final int resultCode, final Intent resultingIntent, final IBiometricResultsHandler handler) {
		// There is no default case, so any other result code dispatches no callback at all.
		switch (resultCode) {
			// Integer.MIN_VALUE signals an error. A null intent or missing extras gives
			// handleError "Unknown".
			case Integer.MIN_VALUE:
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						// Exceptions from the handler are logged and dropped here, so a failing
						// callback cannot crash the main thread.
						try {
							handler.handleError(resultingIntent != null && resultingIntent.getExtras() != null
									? resultingIntent.getExtras().getString("com.drateria.sdk.ERRORMSG", "Unknown")
									: "Unknown");
						} catch (Throwable t) {
							Log.e(TAG, "Trouble dispatching handleError");
						}
					}
				});
				break;
			case Activity.RESULT_CANCELED:
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						try {
							handler.handleCancellation();
						} catch (Throwable t) {
							Log.e(TAG, "Trouble dispatching handleCancellation");
						}
					}
				});
				break;
			case Activity.RESULT_OK:
				// The list reference is taken on the calling thread before posting, not when the
				// runnable later runs.
				final List<byte[]> dataList = DataHolder.getInstance().getDataList();
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						try {
							handler.handleSuccess(dataList);
						} catch (Throwable t) {
							t.printStackTrace();
							Log.e(TAG, "Trouble dispatching handleSuccess");
						}
					}
				});
				break;
			// liveness check failed
			case 6:
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						try {
							handler.handleLivenessFailure();
						} catch (Throwable t) {
							Log.e(TAG, "Trouble dispatching handleLivenessFailure");
						}
					}
				});
				break;
			// operation failed
			case IVeridiumSDK.RESULT_FAILED:
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						try {
							handler.handleFailure();
						} catch (Throwable t) {
							Log.e(TAG, "Trouble dispatching handleFailure");
						}
					}
				});
				break;
		}
	}
}
