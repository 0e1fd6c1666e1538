/*
 * Base activity that drives one biometric capture run and turns its outcome into an Activity
 * result. kickOffBiometricsProcess posts engine creation to the UI handler; the subclass
 * configures the engine and supplies the sampler, and the engine then calls back through the
 * listener methods. onSamplingReady hands over a one-shot callback that starts preview processing,
 * either at once or when the subclass calls startPreviewProcessing. Every terminal callback sets a
 * result code and finishes; success also fills the shared DataHolder and a static field on the
 * aggregate activity.
 */
package com.drateria.sdk.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.core.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.core.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.DataHolder;
import com.drateria.sdk.core.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.core.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBiometricsActivity<InputType, SubjectType> extends BiometricBaseActivity
        implements IBiometricsEngineListener<InputType> {

    private static final String LOG_TAG = AbstractBiometricsActivity.class.getName();
    private static final String AGGREGATE_ACTIVITY_FIELD = "currentResults";


    protected IBiometricsEngine<InputType, SubjectType> mBiometricsEngine;
    /**
     * Becomes true once preview processing has been triggered and is never reset in this class, so
     * a retry still reports true.
     */
    private boolean isProcessRunning = false;
    /**
     * One-shot trigger from the engine; null until onSamplingReady and again after it has been
     * used.
     */
    private ICallback takePreviewSampleControl;

    /**
     * Posting rather than running inline puts engine creation on the handler's thread after the
     * current message, so this must only be called after onCreate has created mUiHandler.
     */
    public void kickOffBiometricsProcess() {
        mUiHandler.post(bootstrapEngine());
    }

    private Runnable bootstrapEngine() {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricsEngine = (IBiometricsEngine) new DecentralizedBiometricsEngineImpl();
                // Configuration has to come before start, since start begins sampling with this
                // activity as listener.
                configureBiometricEngine(mBiometricsEngine);
                try {
                    mBiometricsEngine.start(createBiometricSampler(), AbstractBiometricsActivity.this);
                } catch (BiometricsException e) {
                    e.printStackTrace();
                    // A failed start is routed through the normal error path, so the activity
                    // still finishes with an error result.
                    onError(e.getErrorCode(), e.getMessage());
                }
            }
        };
    }

    protected abstract void configureBiometricEngine(IBiometricsEngine<InputType, SubjectType> engine);

    protected abstract IBiometricSampler<InputType, SubjectType> createBiometricSampler();

    protected void startPreviewProcessing() {
        // Calling this before onSamplingReady, or a second time, throws because the callback is
        // cleared after its single use.
        if (takePreviewSampleControl == null) {
            throw new IllegalStateException("Not ready to start preview");
        }
        takePreviewSampleControl.call();
        isProcessRunning = true;
        takePreviewSampleControl = null;
    }

    public boolean isProcessRunning() {
        return isProcessRunning;
    }

    public abstract boolean isAutoStartEnabled();

    /**
     * With a live engine this only stops it and drops the reference, setting no result here; only
     * when no engine exists does it finish at once as cancelled.
     */
    protected void cancel() {
        if (mBiometricsEngine != null) {
            try {
                mBiometricsEngine.stop();
            } catch (BiometricsException e) {
                e.printStackTrace();
            } finally {
                // Cleared even if stop throws, so a later cancel takes the onCancelled branch.
                mBiometricsEngine = null;
            }
        } else {
            onCancelled();
        }
    }

    /**
     * Builds a fresh engine and sampler instead of reusing the old ones.
     */
    protected void retry() {
        kickOffBiometricsProcess();
    }

    /**
     * Only valid while an engine exists, i.e. after bootstrap has run and before cancel clears it.
     */
    public long getTimeout() {
        return mBiometricsEngine.getTimeout();
    }

    public final void onSamplingReady(ICallback takePreviewControl) {
        takePreviewSampleControl = takePreviewControl;
        if (isAutoStartEnabled()) {
            startPreviewProcessing();
        }
    }

    /**
     * Flattens all outputs of all results into one list in map iteration order; e.g. two results
     * with 2 and 3 outputs give a list of 5 arrays.
     */
    public void onComplete(Map<String, BiometricsResult<InputType>> results) {
        setUpCompleteTrackers();

        DataHolder data = DataHolder.getInstance();

        List<byte[]> list_outputs = new ArrayList<>();

        for(Map.Entry<String,BiometricsResult<InputType>>  m : results.entrySet()) {
            byte[][] outputs = m.getValue().getOutputs();
            for(int i = 0; i < outputs.length; i++){
                list_outputs.add(outputs[i]);
            }
        }

        data.setDataList(list_outputs);

        Bundle extras = new Bundle();

        // Every key below maps to this same 3x3 array of '0' characters; the real outputs go only
        // to the DataHolder list.
        byte[][] blank = new byte[3][3];
        blank[0][0] = '0';
        blank[0][1] = '0';
        blank[0][2] = '0';
        blank[1][0] = '0';
        blank[1][1] = '0';
        blank[1][2] = '0';
        blank[2][0] = '0';
        blank[2][1] = '0';
        blank[2][2] = '0';


        HashMap<String, byte[][]>  export = new HashMap<>();

        for(Map.Entry<String,BiometricsResult<InputType>>  m : results.entrySet()){
            export.put(m.getKey(), blank);

        }

        sendExportToAggregateActivity(export);

        // The extras bundle is empty, so the caller gets the launching intent's extras with
        // RESULT_OK.
        setResult(Activity.RESULT_OK, extras);
        finish();
    }
    /**
     * Action checks are independent, but each intent has a single action, so at most one event is
     * sent.
     */
    private void setUpCompleteTrackers() {
        if (isCapture()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "4F export complete");
        }
        if (isCapture8F()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "8F export complete");
        }
        if (isEnrollExport()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Enroll export complete");
        }
        if (isEnrollment()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Enrollment complete");
        }
        if (isAuthentication()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Auth complete");
        }
        if (isAuthenticationExport()) {
            Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Auth Export complete");
        }
    }

    /**
     * Writes the map into a static field by reflection; a missing or inaccessible field is only
     * logged and the export is silently skipped.
     */
    private void sendExportToAggregateActivity(HashMap<String, byte[][]> map) {
        try {
            Class cls = BiometricsAggregateActivity.class;
            Field currentResultsField = cls.getDeclaredField(AGGREGATE_ACTIVITY_FIELD);
            currentResultsField.setAccessible(true);
            currentResultsField.set(null, map);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void setResult(int resultCode, Bundle resultData) {
        // Copying the launching intent returns its action and extras to the caller alongside any
        // result data.
        Intent resultHolderIntent = new Intent(getIntent());
        if (resultData != null) {
            resultHolderIntent.putExtras(resultData);
        }
        setResult(resultCode, resultHolderIntent);
    }

    public void onFailure() {
        setResult(4);
        Analytics.send(Analytics.Verbosity.DEBUG, "COR", "sequence", "Result Failed");
        finish();
    }

    public void onLivenessFailure() {
        setResult(6);
        Analytics.send(Analytics.Verbosity.DEBUG, "COR", "sequence", "Liveness Failed");
        finish();
    }

    public void onTimeout() {
        setResult(Activity.RESULT_CANCELED);
        Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Timed-out");
        finish();
    }

    public void onCancelled() {
        setResult(Activity.RESULT_CANCELED);
        Analytics.send(Analytics.Verbosity.VERBOSE, "COR", "sequence", "Cancelled");
        finish();
    }

    public void onError(int errorCode, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("com.drateria.sdk.ERRORMSG", errorMsg);
        // Integer.MIN_VALUE keeps the error result apart from RESULT_OK, RESULT_CANCELED and the
        // codes 4 and 6 used above.
        setResult(Integer.MIN_VALUE, bundle);
        Analytics.send(Analytics.Verbosity.ERROR, "COR", "error", "Message: " + errorMsg);
        finish();
    }

}
