/*
 * Runs a biometric capture. A sampler delivers basic samples, and the current processor looks for
 * a subject in each one. When it finds one, a detailed sample is taken and given to the processor
 * until it produces a result. Processors queued by addProcessors are used one at a time through
 * prepareNextPair, and their results are merged by UID into a map that the listener gets on
 * completion. Sampler calls run on the main thread through mUiHandler, and sample analysis runs on
 * a single-thread executor. Each way a run ends (complete, failure, timeout, cancel or error) sets
 * the state, tears down through uninit and reaches the listener as a main-thread Handler message.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.core.time.SimpleChronometer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the engine interface for callers. It also implements Handler.Callback, so outcome
 * messages arrive in handleMessage, and ISamplerErrorListener, so the sampler can report failures
 * through onError(int).
 */
public class DecentralizedBiometricsEngineImpl<InputType, SubjectType>
        implements IBiometricsEngine<InputType, SubjectType>, Handler.Callback, ISamplerErrorListener {

    private static final String LOG_TAG = DecentralizedBiometricsEngineImpl.class.getSimpleName();

    /**
     * Message codes sent to mUiHandler; handleMessage maps each one to exactly one listener
     * callback.
     */
    private static final int DISPATCH_ON_COMPLETE = 1;
    private static final int DISPATCH_ON_FAILURE = 2;
    private static final int DISPATCH_ON_CANCELLED = 3;
    private static final int DISPATCH_ON_TIMEOUT = 4;
    private static final int DISPATCH_ON_ERROR = 5;

    /**
     * Bundle keys that carry the code and the text of failure and error messages to handleMessage.
     */
    private static final String EXTRA_KEY_MESSAGE = "message";
    private static final String EXTRA_KEY_CODE = "code";

    private IBiometricSampler<InputType, SubjectType> mBiometricSampler;
    /**
     * The processor in use. prepareNextPair sets it; it is null before the first processor is
     * installed and after the queue runs out.
     */
    private ModularBiometricProcessor<InputType, SubjectType> mProcessor;


    /**
     * Processors not yet used. prepareNextPair removes from the head, so each one runs once, in
     * the order it was added.
     */
    private List<ModularBiometricProcessor<InputType, SubjectType>> allComponents;
    {
        allComponents = new ArrayList<>();
    }

    private IBiometricsEngineListener<InputType> mEngineListener = null;
    /**
     * Set by init. startBasicSampling forwards the sampler's ready signal to it unless the engine
     * is paused.
     */
    private ISamplingReadyListener<InputType> mSamplingReadyListener;
    /**
     * Bound to the main looper with this class as callback, so posted runnables and outcome
     * messages all run on the main thread.
     */
    private final Handler mUiHandler;
    /**
     * The single worker for sample digestion. init replaces it with a new single-thread pool and
     * safeShutdown sets it to null; after that, background submissions are only logged.
     */
    private ExecutorService mExecutorService;
    /**
     * Sum of every added processor's timeout, compared in milliseconds against mTimeoutMonitor;
     * for example, timeouts of 5000 and 3000 give 8000.
     */
    private long grandTimeout;
    /**
     * Started at the first basic sample and restarted after a pause, so the budget counts active
     * time from that point.
     */
    private SimpleChronometer mTimeoutMonitor;
    /**
     * Set once the listener confirms sampling readiness; each call requests one more basic sample
     * from the sampler.
     */
    private ICallback mRequestNextBasicSample;
    private final Object mPauseMonitor = new Object();//this is here so that we don't request samples from the sampler if the process is paused.
    /**
     * Starts as INITIATED, which updateState refuses to set again. It is volatile because the main
     * thread, the executor and sampler callbacks all read it.
     */
    private volatile BiometricsEngineState mCurrentState = BiometricsEngineState.INITIATED;
    private volatile BiometricsEngineState mPreviousState;
    /**
     * The error code and message are cleared by updateState on every state change, so code that
     * sets them must do it after the transition, as onError and onTimeout do.
     */
    private volatile int mErrorCode = BiometricsException.NO_ERROR;
    private String mErrorMessage = null;
    private IBiometricSamplerFactory<InputType, SubjectType> mCameraSamplerFactory = null;

    public DecentralizedBiometricsEngineImpl() {
        mUiHandler = new Handler(Looper.getMainLooper(), this);
        // This first executor runs the initialize task submitted by start. init then shuts it down
        // and installs a new pool. afterExecute turns a Throwable passed to it into an Error.
        mExecutorService = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if (t != null) {
                    t.printStackTrace();
                    throw new Error("Execution exception " + t);
                }
            }
        };
    }


    @Override
    @SafeVarargs
    public final DecentralizedBiometricsEngineImpl<InputType, SubjectType> addProcessors(final ModularBiometricProcessor<InputType, SubjectType>... processors){
        // Null or empty input throws before anything is queued. A null element throws only after
        // the elements before it are already queued and counted in grandTimeout.
        if (processors == null || processors.length == 0) {
            throw new IllegalArgumentException("Processors are void");
        }
        for (ModularBiometricProcessor<InputType, SubjectType> element : processors) {
            if (element == null) {
                throw new IllegalArgumentException("Null processor.");
            }
            allComponents.add(element);
            this.grandTimeout += element.getTimeout();
            Log.d(LOG_TAG, "Grand timeout: " + grandTimeout);
        }
        return this;
    }

    /**
     * Copies the entries into a new HashMap; the result objects themselves are the same instances
     * that mResultsMap holds.
     */
    public Map<String, BiometricsResult<InputType>> exportResults() {
        Map<String, BiometricsResult<InputType>> ret = new HashMap<>();
        for(Map.Entry<String, BiometricsResult<InputType>> entry : mResultsMap.entrySet()) {
            ret.put(entry.getKey(), entry.getValue());
        }
        return ret;
    }


    @Override
    public void start(IBiometricSamplerFactory<InputType, SubjectType> inputSamplerFactory, IBiometricsEngineListener<InputType> listener) throws BiometricsException {
        // The listener and factory are checked before anything changes. A null sampler from the
        // factory throws only after mBiometricSampler has already been overwritten.
        if (listener == null) {
            throw new BiometricsException("A listener must be provided.");
        }
        if (inputSamplerFactory == null) {
            throw new BiometricsException("The factory must not be null");
        }
        mBiometricSampler = inputSamplerFactory.createBiometricSampler();
        if (mBiometricSampler == null) {
            throw new BiometricsException("The provided factory produced a null sampler");
        }
        mCameraSamplerFactory = inputSamplerFactory;
        mEngineListener = listener;
        // READY is the state that RequestNextSampleCallback turns into STARTED on the first sample
        // request.
        updateState(BiometricsEngineState.READY);
        mErrorCode = BiometricsException.NO_ERROR;
        mErrorMessage = null;
        // Runs init on the constructor's executor, so failures in init reach the listener through
        // onError instead of being thrown to the caller of start.
        executeOnBackgroundThread(initialize());//kicks off immediately.
    }

    @Override
    public void pause(){
        // Pausing twice throws. A pause in any state other than STARTED or PAUSED is ignored
        // without effect.
        if (isInState(BiometricsEngineState.PAUSED)) {
            throw new IllegalStateException("The process is already paused.");
        }
        if (isInState(BiometricsEngineState.STARTED)) {
            if (mProcessor != null) {
                mProcessor.pause();//lets the current processor make the transition, if it needs any.
            }
            // The state changes under mPauseMonitor because RequestNextSampleCallback checks
            // PAUSED under the same lock. It either sees PAUSED and waits, or sees STARTED and
            // goes on.
            synchronized (mPauseMonitor){
               updateState(BiometricsEngineState.PAUSED);
            }
        }
    }

    @Override
    public void resume() throws BiometricsException {
        // Only PAUSED resumes; other states return without effect. STARTED is set before
        // notifyAll, so a woken waiter goes on to request the next sample.
        if (isInState(BiometricsEngineState.PAUSED)) {
            updateState(BiometricsEngineState.STARTED);
            if (mProcessor != null) {
                mProcessor.resume();
            }
            synchronized (mPauseMonitor){
                mPauseMonitor.notifyAll();//wakes up a sample request waiting for the resumption.
            }
        }
    }

    /**
     * Runs on the main thread. It registers this engine as the sampler's error listener, then
     * queues the start of basic sampling as a separate main-thread task.
     */
    private Runnable attachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.init(DecentralizedBiometricsEngineImpl.this);
                executeOnUIThread(startBasicSampling());
            }
        };
    }

    /**
     * Wraps init so that its BiometricsException becomes an ERROR state and a listener onError
     * message instead of escaping the executor.
     */
    private Runnable initialize() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    init();
                } catch (BiometricsException bpe) {
                    bpe.printStackTrace();
                    onError(bpe.getErrorCode(), bpe.getMessage());
                }
            }
        };
    }


    @Override
    public void stop() throws BiometricsException {

        // stop reports a cancellation: the state becomes CANCELLED, the engine tears down, then
        // onCancelled is delivered on the main thread.
        onCancelled();
    }

    /**
     * The wrapper catches and prints any Throwable from the task, so one failing task does not
     * stop later ones. Once the executor has been shut down and set to null, the task is dropped
     * with a warning.
     */
    protected void executeOnBackgroundThread(final Runnable runnable) {
        if (mExecutorService != null) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } else {
            Log.w(LOG_TAG, "Attempting to submit " + runnable + " but executorService is null");
        }
    }

    /**
     * Posts to the main looper; exceptions are printed and swallowed in the same way as on the
     * background path.
     */
    protected void executeOnUIThread(final Runnable runnable) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * The returned listener handles two cases. A ready signal while paused is taken as the resume
     * trigger and wakes a request parked in RequestNextSampleCallback; any other ready signal goes
     * to BasicSamplingReadyListener.
     */
    private Runnable startBasicSampling() {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.startSampling(
                        new ISamplingReadyListener<InputType>(){ //if we're paused, the waiting request is resumed instead
                            @Override
                            public void onSamplingReady(final ISampleRequest<InputType> kickoffTrigger) {
                                if (isInState(BiometricsEngineState.PAUSED)) {
                                    synchronized (mPauseMonitor){
                                        // Sets STARTED before notifyAll and inside the monitor,
                                        // the same order that resume uses.
                                        updateState(BiometricsEngineState.STARTED);
                                        mPauseMonitor.notifyAll();
                                    }
                                } else{
                                    mSamplingReadyListener.onSamplingReady(kickoffTrigger);
                                }

                            }
                });
            }
        };
        return r;
    }

    /**
     * Releases the sampler on the main thread, like the other sampler calls in this class.
     */
    private Runnable detachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.uninit();
            }
        };
    }



    /**
     * Called on the sampler's callback thread. The chronometer is created and started here, on the
     * first basic sample, so setup time before sampling is not counted; later calls reuse it.
     */
    private Runnable digestBasicSample(final InputType sample) {
        if (null == mTimeoutMonitor) {
            Log.d(LOG_TAG, "Initialize mTimeoutMonitor");
            mTimeoutMonitor = new SimpleChronometer();
            mTimeoutMonitor.start();
        }

        return new Runnable() {
            @Override
            public void run() {

                // The processing flag lets only one basic sample be analysed at a time; a runnable
                // that arrives while it is set is dropped with a log.
                if (!processing){
                processing = true;

                if (null != mProcessor) {
                    try {
                        // Elapsed time equal to grandTimeout still counts as in time. For example,
                        // with a budget of 8000, 8000 ms elapsed is processed and 8001 ms triggers
                        // onTimeout.
                        if (mTimeoutMonitor.getElapsedMillis() <= grandTimeout) {
                            SubjectType subjectCandidate = null;
                            // A non-null subject moves the run on to detailed sampling. Null means
                            // nothing was found, and another basic sample is requested.
                            if (null != (subjectCandidate = mProcessor.detectSubject(sample))) {
                                //we're still running on a background thread, so the detailed sampling is posted to the UI thread.
                                executeOnUIThread(startDetailedSampling(subjectCandidate));
                            } else {
                                mRequestNextBasicSample.call(); //it will kickoff when the next sample is ready.
                            }

                        } else {
                            Log.w(LOG_TAG, "Time-out.");
                            onTimeout();
                        }
                    } catch (BiometricsException bpe) {
                        bpe.printStackTrace();
                        // Checked engine errors keep their own code; any other Throwable is
                        // reported as ERROR_UNKNOWN.
                        onError(bpe.getErrorCode(), bpe.toString());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        onError(BiometricsException.ERROR_UNKNOWN, "Unchecked exception " + t.toString());
                    }
                }
                // Cleared whether detection succeeded, found nothing or threw, so later samples
                // are not blocked.
                processing = false;
            }
                else{
                    Log.w(LOG_TAG, "################# Concurrent processing job cancelled!");
                }

            }
        };


    }

    /**
     * Asks the sampler for a detailed sample of the detected subject. The sample arrives in a
     * callback and is digested on the executor.
     */
    private Runnable startDetailedSampling(final SubjectType subjectType ) {

        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.startDetailedSampling(new IDetailedSamplingReadyListener<InputType, SubjectType>(){

                    @Override
                    public void onSamplingReady(IDetailedSampleRequest<InputType,SubjectType> kickoffTrigger) {
                        kickoffTrigger.requestSample(subjectType, new IDetailedSampleAvailableListener<InputType>() {
                            @Override
                            public void onSampleAvailable(InputType sampleHolder) {
                                Log.d(LOG_TAG, "onDetailedSampleAvailable " + sampleHolder);
                                executeOnBackgroundThread(digestDetailedSample(sampleHolder));
                            }
                        });
                    }
                });
            }
        };
    }

    private Runnable digestDetailedSample(final InputType sample) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // When processSample returns false, the processor needs more input. The run
                    // then goes back to basic sampling, detecting the subject again, rather than
                    // asking for another detailed sample.
                    if (mProcessor.processSample(sample)){
                        BiometricsResult<InputType> temporaryResult = mProcessor.getResults();
                        // handleResult turns the raw result into an outcome. A failure is reported
                        // with the outcome's own code; an error is reported as
                        // ERROR_TEMPLATE_HANDLING with the outcome's description.
                        BiometricOutcome result = mProcessor.handleResult(temporaryResult);
                        // Only successful outcomes are cached; a failure or an error stops the whole
                        // run.
                        if (result.getSuccess()) {
                            cacheResult(mProcessor.getResults());
                            Log.d(LOG_TAG, "Well handled");
                        }
                        else{
                            if (!result.getIsError()) {
                                Log.d(LOG_TAG, "Failure: " + result.getStrDescription());
                                onFailure(result.getCode(), result.getStrDescription());
                                return;//don't keep feeding samples.
                            } else
                            {
                                Log.d(LOG_TAG, "Error:" + result.getStrDescription());
                                onError(BiometricsException.ERROR_TEMPLATE_HANDLING, result.getStrDescription());
                                return;
                            }

                        }
                        // After a success the next queued processor is installed. When none remain
                        // the run completes; otherwise the new processor starts again from basic
                        // sampling.
                        if (!prepareNextPair()){ //no processors left
                            onComplete();
                        }
                        else
                        {
                            mRequestNextBasicSample.call();
                        }
                    }
                    else {
                        mRequestNextBasicSample.call();
                    }
                } catch (BiometricsException bpe) {
                    // Unlike in digestBasicSample, the exception here is not printed; it reaches
                    // only the listener, through onError.
                    onError(bpe.getErrorCode(), "Error digesting sample: " + bpe.toString());
                } catch (Throwable t) {
                    onError(BiometricsException.ERROR_UNKNOWN, "Unchecked exception " + t.toString());
                }
            }
        };
    }

    /**
     * Keeps one entry per UID. The first result is stored as it is, and later results with the
     * same UID are merged into it, so the stored object changes in place.
     */
    private void cacheResult(BiometricsResult<InputType> results) {
        //results for the same subject are merged, keyed by the subject UID
        if (mResultsMap.containsKey(results.getUID())) {
            BiometricsResult<InputType> resultsHolder = mResultsMap.get(results.getUID());
            resultsHolder.merge(results);
        }
        else
        {
            BiometricsResult<InputType> resultsHolder = results;
            mResultsMap.put(results.getUID(), resultsHolder);
        }
    }

    @Override
    public BiometricsEngineState getState() {
        return mCurrentState;
    }

    /**
     * Failures reported by the sampler take the general error path with a generated message; for
     * example, code 7 gives "Sampler failed with code 7".
     */
    @Override
    public void onError(int errorCode) {
        onError(errorCode, "Sampler failed with code " + errorCode);
    }

    //requests the next basic sample, waiting first while the engine is paused.
    private class RequestNextSampleCallback implements ICallback{
        /**
         * The sampler's request handle from the latest ready signal; every basic sample in this
         * run is requested through it.
         */
        private final ISampleRequest<InputType> kickoffTrigger;

        private RequestNextSampleCallback(ISampleRequest<InputType> kickoffTrigger) {
            this.kickoffTrigger = kickoffTrigger;
        }

        @Override
        public void call() {
            // Waits only if PAUSED is seen inside the monitor. resume sets STARTED
            // before notifyAll under the same monitor, so the woken thread reaches the switch with
            // STARTED.
            synchronized (mPauseMonitor){
                if (isInState(BiometricsEngineState.PAUSED)) {
                    try {
                        mPauseMonitor.wait();
                        mTimeoutMonitor.restart(); //restarting after we resume, so that we don't time-out the whole process.
                    } catch (InterruptedException e) {
                        // An interrupt skips the chronometer restart and falls through to the
                        // state check below.
                        Log.d(LOG_TAG, "Unexpected resumption of biometric process", e);
                    }
                }

            }

            // After any wait, only READY and STARTED lead to a request, and READY becomes STARTED
            // on the first one. A stopped, failed, timed-out or cancelled run requests nothing
            // more, which ends the sampling loop.
            switch (getState()) {
                case READY:
                    updateState(BiometricsEngineState.STARTED);//falls through to request the sample.
                case STARTED:
                    requestNextSample();
                    break;

                default:
                    Log.w(LOG_TAG, "Camera samples keep coming, but we know how to ignore them, haha!");
                    break;
            }
        }

        /**
         * If a basic sample is still being analysed, a newly arrived one is discarded and the next
         * is requested at once, so no extra work is queued on the executor.
         */
        private final ISampleAvailableListener<InputType> sampleAvailableListener = new ISampleAvailableListener<InputType>() {
            @Override
            public void onSampleAvailable(final InputType sampleHolder) {
                if (processing){
                    mRequestNextBasicSample.call();
                }
                else{
                    executeOnBackgroundThread(digestBasicSample(sampleHolder));
                }
            }
        };

        private void requestNextSample() {
            kickoffTrigger.requestSample(sampleAvailableListener);
        }
    }

    /**
     * Passes the sampler's readiness on to the engine listener. The request callback is built only
     * when the listener calls back, so the caller decides when sampling begins.
     */
    private class BasicSamplingReadyListener implements ISamplingReadyListener<InputType>{

        @Override
        public void onSamplingReady(final ISampleRequest<InputType> kickoffTrigger) {

            mEngineListener.onSamplingReady(new ICallback() {
                @Override
                public void call() {
                    // Replaced on every ready signal, so later requests use the newest request
                    // handle.
                    mRequestNextBasicSample = new RequestNextSampleCallback(kickoffTrigger);
                    mRequestNextBasicSample.call();

                }
            });
        }

    }

    /**
     * Runs on the constructor's executor. It shuts that executor down, though the running task
     * still finishes, and installs the first processor. It then creates a new single-thread
     * executor for sample work and attaches the sampler on the main thread.
     */
    private void init() throws BiometricsException {
        safeShutdown();
        prepareNextPair();
        // With an empty queue, mProcessor stays null, and the failure reaches the listener through
        // onError with ERROR_INITIALIZATION.
        if (mProcessor == null) {
            throw new BiometricsException("There are no processors available", BiometricsException.ERROR_INITIALIZATION);
        }
        mSamplingReadyListener = new BasicSamplingReadyListener();
        mExecutorService = Executors.newFixedThreadPool(1);
        executeOnUIThread(attachSampler());
    }


    @Override
    public long getTimeout() {
        return grandTimeout;
    }

    /**
     * Matches if the current state equals any argument; null or no arguments give false.
     */
    @Override
    public boolean isInState(BiometricsEngineState... states) {
        if (states != null) {
            for (BiometricsEngineState state : states) {
                if (mCurrentState == state) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }


    /**
     * Replaces the listener given to start. handleMessage reads this field at delivery time, so
     * the change also applies to outcomes not yet delivered.
     */
    @Override
    public void setEngineListener(IBiometricsEngineListener<InputType> engineListener) {
        mEngineListener = engineListener;
    }

    /**
     * Teardown is split by thread: the sampler is released on the main thread, and the processor
     * on the executor, which then shuts itself down.
     */
    public void uninit() {
        executeOnUIThread(detachSampler());
        executeOnBackgroundThread(uninitDelegate());
    }

    /**
     * Releases the previous processor first and returns true when a new one was installed. For
     * example, with two processors queued, the first call installs the first, the second call the
     * second, and the third leaves mProcessor null and returns false.
     */
    private boolean prepareNextPair() throws BiometricsException{
        Log.d(LOG_TAG, "prepareNextPair ");
        if (null != mProcessor){
            mProcessor.uninit();
            mProcessor = null;
        }

        if (allComponents.size() > 0){
            ModularBiometricProcessor<InputType, SubjectType> element = allComponents.remove(0);
            element.init();
            // The sampler is cast to ISamplingMessageListener, so a sampler that does not
            // implement that interface makes this line throw ClassCastException.
            element.addSampleListener((ISamplingMessageListener)mBiometricSampler);
            mProcessor = element;
        }
        return (null != mProcessor);
    }


    private Runnable uninitDelegate() {
        return new Runnable() {
            @Override
            public void run() {
                // The executor is shut down whether or not a processor is current.
                if (mProcessor != null) {
                    mProcessor.uninit();
                }
                asyncShutdown();
            }
        };
    }

    //shuts the executor down from a separate thread, since this may be running on it.
    private void asyncShutdown() {
        new Thread() {
            @Override
            public void run() {
                safeShutdown();
            }
        }.start();
    }

    /**
     * shutdown lets tasks already queued finish but rejects new submissions. Setting the field to
     * null makes executeOnBackgroundThread log instead of submitting.
     */
    private void safeShutdown() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Set while a basic sample is being analysed. The sample listener and the digest runnable read
     * it on different threads, hence volatile.
     */
    private volatile boolean processing = false;

    /**
     * Successful results keyed by subject UID; cacheResult fills it and exportResults copies it
     * out.
     */
    private Map<String, BiometricsResult<InputType>> mResultsMap = new HashMap<>();

    /**
     * Each ending sets the state before uninit so that RequestNextSampleCallback stops requesting
     * samples. It then delivers the outcome to the main thread as a message.
     */
    private void onComplete() {

        updateState(BiometricsEngineState.STOPPED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_COMPLETE).sendToTarget();
    }


    /**
     * The failure code travels only in the message; after a failure, updateState leaves mErrorCode
     * at NO_ERROR.
     */
    private void onFailure(int errorCode, String message) {
        updateState(BiometricsEngineState.STOPPED);
        uninit();
        Message msg = mUiHandler.obtainMessage(DISPATCH_ON_FAILURE);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_KEY_MESSAGE, message);
        extras.putInt(EXTRA_KEY_CODE, errorCode);
        msg.setData(extras);
        msg.sendToTarget();
        Log.d(LOG_TAG, "failure: " + msg);
    }

    /**
     * The error fields are set after updateState, which would otherwise clear them, so
     * getErrorCode reports ERROR_TIMEOUT afterwards.
     */
    private void onTimeout() {
        updateState(BiometricsEngineState.ERROR);
        mErrorCode = BiometricsException.ERROR_TIMEOUT;
        mErrorMessage = "Process timed out.";
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_TIMEOUT).sendToTarget();
    }

    private void onCancelled() {
        updateState(BiometricsEngineState.CANCELLED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_CANCELLED).sendToTarget();
    }

    /**
     * Synchronized on the engine instance, not on mPauseMonitor. Null and INITIATED throw
     * IllegalStateException; any other target is accepted from any current state, including the
     * same state again.
     */
    private synchronized void updateState(BiometricsEngineState state) {
        if (state != null && state != BiometricsEngineState.INITIATED) {
            mPreviousState = mCurrentState;
            mCurrentState = state;
            mErrorCode = BiometricsException.NO_ERROR;
            mErrorMessage = null;
            Log.d(LOG_TAG, "State transitioned from " + mPreviousState + " to " + mCurrentState);
        } else {
            throw new IllegalStateException("Illegal transition from " + mCurrentState + " to " + state + " state");
        }
    }

    /**
     * Same order as onTimeout: the state first, then the error fields, then teardown and the
     * message.
     */
    private void onError(int errorCode, String errorMessage) {
        updateState(BiometricsEngineState.ERROR);
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        uninit();
        Message msg = mUiHandler.obtainMessage(DISPATCH_ON_ERROR);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_KEY_MESSAGE, errorMessage);
        extras.putInt(EXTRA_KEY_CODE, errorCode);
        msg.setData(extras);
        msg.sendToTarget();
        Log.w(LOG_TAG, "Error: " + errorMessage);
    }

    /**
     * Runs on the main thread for messages sent to mUiHandler. Missing extras fall back to
     * FAIL_UNKNOWN or ERROR_UNKNOWN and "Unknown". A null listener drops the outcome, and listener
     * exceptions are logged instead of being thrown into the looper.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case DISPATCH_ON_COMPLETE:
                    if (mEngineListener != null) {
                        mEngineListener.onComplete(exportResults());//a copy, so the listener's changes don't affect the cached results.
                    }
                    break;
                case DISPATCH_ON_FAILURE:
                    if (mEngineListener != null) {
                        mEngineListener.onFailure(msg.getData().getInt(EXTRA_KEY_CODE, BiometricOutcome.FAIL_UNKNOWN), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;
                case DISPATCH_ON_CANCELLED:
                    if (mEngineListener != null) {
                        mEngineListener.onCancelled();
                    }
                    break;
                case DISPATCH_ON_TIMEOUT:
                    if (mEngineListener != null) {
                        mEngineListener.onTimeout();
                    }
                    break;
                case DISPATCH_ON_ERROR:
                    if (mEngineListener != null) {
                        mEngineListener.onError(msg.getData().getInt(EXTRA_KEY_CODE, BiometricsException.ERROR_UNKNOWN), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Unchecked exception on listener category " + msg.what, t);
        }
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }
}
