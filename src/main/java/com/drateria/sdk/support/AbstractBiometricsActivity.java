/*
 * Runs one biometric capture inside an Android activity. startBiometricsProcess creates a fresh
 * engine and posts a task to the UI handler. That task lets the subclass configure the engine,
 * then starts it with a sampler factory (this activity by default) and a listener. The engine
 * reports back through the listener callbacks, which store outputs or an error in the activity
 * result and finish it. Lifecycle hooks pause, resume or stop the shared engine field, and a
 * one-shot preview callback from the engine decides when sample processing begins.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBiometricsActivity<InputType, SubjectType> extends BiometricBaseActivity implements
        IBiometricsEngineListener<InputType>,
        IBiometricSamplerFactory<InputType, SubjectType> {

    private static final String LOG_TAG = AbstractBiometricsActivity.class.getName();

    /**
     * Volatile because synchronized start methods replace it, while the posted bootstrap task and
     * the lifecycle callbacks read it later.
     */
    protected volatile IBiometricsEngine<InputType, SubjectType> mBiometricsEngine;

    private static final String AGGREGATE_ACTIVITY_FIELD = "currentResults";

    private boolean isProcessRunning = false;
    /**
     * One-shot control handed over by the engine when sampling is ready; it is cleared once used.
     */
    private ICallback takePreviewSampleControl;

    /**
     *
     * @deprecated use {@link #startBiometricsProcess(IBiometricsEngineListener)}
     */
    @Deprecated
    public synchronized void kickOffBiometricsProcess() {
        startBiometricsProcess(this);
    }
    
    public synchronized void startBiometricsProcess(IBiometricsEngineListener<InputType> listener){
        // A new run is refused only while the engine is READY or STARTED; a paused, stopped or
        // null engine is simply replaced.
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.READY, BiometricsEngineState.STARTED)) {
            throw new IllegalStateException("The process is already ongoing.");
        }
        mBiometricsEngine = (IBiometricsEngine) new DecentralizedBiometricsEngineImpl();
        // Bootstrapping is deferred to the UI handler, so configuration and start run on that
        // thread after this call returns.
        mUiHandler.post(bootstrapEngine(listener));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.PAUSED)) {
                mBiometricsEngine.resume();
            }
        } catch (BiometricsException e) {
            Log.e(LOG_TAG, "Engine resumption error", e);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.STARTED)) {
            mBiometricsEngine.pause();
        }

    }

    /**
     * @return a factory to instantiate the internal {@link IBiometricSampler}s.
     */
    protected IBiometricSamplerFactory<InputType, SubjectType> createBiometricSamplerFactory() {
        return this;
    }

    /**
     * Engine configuration belongs in
     * {@link #configureBiometricEngine(IBiometricsEngine)}.
     *
     * @param listener
     *            to be notified about the process.
     * @return a {@link Runnable} that configures and starts the biometrics
     *         engine.
     *
     */
    private Runnable bootstrapEngine(final IBiometricsEngineListener<InputType> listener) {

        return new Runnable() {
            @Override
            public void run() {
                // The field is read when the task runs, not when it was posted, so a cancel in
                // between (which nulls it) makes the task do nothing.
                final IBiometricsEngine<InputType, SubjectType> engine = mBiometricsEngine;
                if (engine == null) {
                    return;
                }
                // Configuration must come before start, because start hands the engine its sampler
                // factory and listener and begins the run.
                configureBiometricEngine(engine);
                try {
                    engine.start(createBiometricSamplerFactory(), listener);
                } catch (BiometricsException e) {
                    e.printStackTrace();
                    // A start failure is reported through onError, which finishes the activity
                    // with the message stored as an extra.
                    onError(e.getErrorCode(), e.getMessage());
                }
            }

        };
    }

    protected abstract void configureBiometricEngine(IBiometricsEngine<InputType, SubjectType> engine);

    public abstract IBiometricSampler<InputType, SubjectType> createBiometricSampler();

    @Override
    public final void onSamplingReady(ICallback takePreviewControl) {
        takePreviewSampleControl = takePreviewControl;
        // With auto start off, the subclass must call startPreviewProcessing itself once it is
        // ready.
        if (isAutoStartEnabled()) {
            startPreviewProcessing();
        }
    }

    protected void startPreviewProcessing() {
        // Each control can be used once: after the call it is nulled, so a second call throws
        // until the engine delivers a new one through onSamplingReady.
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

    protected void cancel() {
        // With an engine present, stop is attempted and the field is cleared even if stop throws;
        // the activity finishes itself here only when there is no engine.
        if (mBiometricsEngine != null) {
            try {
                mBiometricsEngine.stop();
            } catch (BiometricsException e) {
                e.printStackTrace();
            } finally {
                mBiometricsEngine = null;
            }
        } else {
            onCancelled();
        }
    }

    protected void retry() {
        // Restarts through the deprecated path, so this activity itself becomes the listener for
        // the new run.
        kickOffBiometricsProcess();
    }

    public long getTimeout() {
        // Delegates to the current engine, so it needs an engine to exist; after cancel the field
        // is null.
        return mBiometricsEngine.getTimeout();
    }

    @Override
    public void onComplete(Map<String, BiometricsResult<InputType>> results) {
        DataHolder data = DataHolder.getInstance();
        // Each result's outputs are stored in the shared DataHolder singleton under its biometric
        // UID, so the caller reads captured data from there rather than from the result intent.
        for (Map.Entry<String, BiometricsResult<InputType>> entry : results.entrySet()) {
            data.setDataForBiometricUID(entry.getKey(), entry.getValue().getOutputs());
        }
        Bundle extras = new Bundle();
        setResult(RESULT_OK, extras);
        finish();
    }

    private void exportToAggregateActivity(HashMap<String, byte[][]> map) {
        try {
            Field f = BiometricsAggregateActivity.class.getDeclaredField(AGGREGATE_ACTIVITY_FIELD);
            f.setAccessible(true);
            f.set(null, map);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void setResult(int resultCode, Bundle resultData) {
        // Copying the launching intent returns its action and extras to the caller, with any given
        // extras merged on top.
        Intent resultHolderIntent = new Intent(getIntent());
        if (resultData != null) {
            resultHolderIntent.putExtras(resultData);
        }
        setResult(resultCode, resultHolderIntent);
    }

    @Override
    public void onFailure(int type, String message) {
        setResult(IVeridiumSDK.RESULT_FAILED);
        finish();
    }

    @Override
    public void onTimeout() {
        // Timeout and error share the same result code; only onError adds the message extra, so a
        // caller can tell them apart only by that extra.
        setResult(Integer.MIN_VALUE);
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError(int errorCode, String message) {
        Bundle extras = new Bundle();
        extras.putString("com.drateria.sdk.ERRORMSG", message);
        setResult(Integer.MIN_VALUE, extras);
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // this is the case when pressing the home button.
        cancel();
    }
}
