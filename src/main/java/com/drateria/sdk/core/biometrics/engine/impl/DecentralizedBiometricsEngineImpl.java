/*
 * Runs a chain of biometric processors over camera samples, one processor at a time, and reports
 * one outcome to a listener on the main thread. start hands initialization to a one-thread
 * background executor; init loads the first processor, attaches the sampler on the UI thread and,
 * once both the sampler and the engine listener signal readiness, begins a loop of basic sample
 * requests. Each basic sample is checked for a subject on the background thread; a hit, or the
 * static override flag, switches the sampler to detailed sampling, whose samples feed the current
 * processor until it finishes and the next one is loaded. Every terminal path calls uninit and
 * posts a message that handleMessage turns into a listener callback. The processing flag, pause
 * monitor, timeout chronometer and current processor are shared across the UI, background and
 * sampler threads.
 */
package com.drateria.sdk.core.biometrics.engine.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.core.ICallback;
import com.drateria.sdk.core.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.core.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.processing.ModularBiometricProcessor;
import com.drateria.sdk.core.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;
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
 * Implements Handler.Callback so that its own handleMessage receives the DISPATCH_ON_* messages
 * posted to mUiHandler.
 */
public class DecentralizedBiometricsEngineImpl<InputType, SubjectType>
        implements Handler.Callback, IBiometricsEngine<InputType, SubjectType> {

    private static final String LOG_TAG = DecentralizedBiometricsEngineImpl.class.getSimpleName();
    /**
     * Message.what codes posted by the on* methods and switched on in handleMessage; each maps to
     * one listener method.
     */
    private static final int DISPATCH_ON_COMPLETE =1;
    private static final int DISPATCH_ON_FAILURE =2;
    private static final int DISPATCH_ON_CANCELLED =3;
    private static final int DISPATCH_ON_TIMEOUT = 4;
    private static final int DISPATCH_ON_ERROR = 5;
    private static final int DISPATCH_ON_LIVENESS_FAILURE = 6;
    /**
     * Bundle keys under which onError stores its message and code for handleMessage to read back.
     */
    private static final String EXTRA_KEY_MESSAGE = "message";
    private static final String EXTRA_KEY_CODE = "code";
    /**
     * Static, so it applies to every engine instance: when true, digestBasicSample starts detailed
     * sampling even when detectSubject returns null, passing that null subject on.
     */
    public static boolean startDetailedSampling = false;

    private IBiometricSampler<InputType,SubjectType> mCameraSampler;
    private ModularBiometricProcessor<InputType, SubjectType> mProcessor;

    /**
     * Processors still waiting to run; prepareNextPair removes from the front, so the list is
     * consumed during a run and is empty once the last processor is loaded.
     */
    private List<ModularBiometricProcessor<InputType, SubjectType>> allComponents = new ArrayList<>();

    private IBiometricsEngineListener<InputType> mEngineListener = null;
    private ISamplingReadyListener<InputType> mSamplingReadyListener;


    /**
     * Bound to the main looper, so both posted runnables and dispatched messages run on the main
     * thread.
     */
    private final Handler mUiHandler;
    private ExecutorService mExecutorService;
    /**
     * Sum of all added processors' timeouts, used as one overall budget: with processors of 10000
     * and 5000 ms, digestBasicSample gives up once more than 15000 ms have elapsed since the first
     * basic sample.
     */
    private long grandTimeout;
    /**
     * Created and started lazily by the first digestBasicSample call, not by start.
     */
    private SimpleChronometer mTimeoutMonitor;
    /**
     * Built in init once the listener confirms readiness; calling it requests the next basic
     * sample, blocking first while paused.
     */
    private ICallback mRequestBasicSampleTrigger;

    public DecentralizedBiometricsEngineImpl(){
        mUiHandler = new Handler(Looper.getMainLooper(),this);

        // One worker with an unbounded queue, so background runnables run one after another in
        // submission order; init replaces this executor with a new single-thread pool.
        mExecutorService = new ThreadPoolExecutor(1,1,1, TimeUnit.MINUTES,new LinkedBlockingQueue()){
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if(t != null){
                    t.printStackTrace();
                    throw new Error("Execution exception "+t);
                }
            }
        };
    }

    @Override
    public DecentralizedBiometricsEngineImpl<InputType, SubjectType> addProcessor(ModularBiometricProcessor<InputType, SubjectType> processor){
        allComponents.add(processor);
        // Adds to the overall budget; nothing subtracts from it when a processor finishes.
        grandTimeout += processor.getTimeout();
        return this;
    }

    /**
     * Copies the cache into a new map so the caller cannot change the engine's map; the result
     * objects themselves are the same instances, not copies.
     */
    public Map<String, BiometricsResult<InputType>> exportResults(){
        Map<String, BiometricsResult<InputType>> resultsMapCopy = new HashMap<>();
        for(Map.Entry<String,BiometricsResult<InputType>> e :mResultsMap.entrySet()){
            resultsMapCopy.put(e.getKey(),e.getValue());
        }
        return resultsMapCopy;
    }

    private volatile boolean isPaused = false;
    @Override
    public void resume(){
        // Clears the flag and wakes any thread blocked inside mRequestBasicSampleTrigger; throws
        // when the engine is not paused.
        if(!isPaused) throw new IllegalStateException("Not paused.");
        synchronized (mPauseMonitor){
            isPaused = false;
            mPauseMonitor.notifyAll();
        }
    }

    @Override
    public void pause(){
        // Only sets the flag; the sampling loop notices it the next time
        // mRequestBasicSampleTrigger is called and blocks there.
        if(isPaused) throw new IllegalStateException("Already paused.");
        synchronized (mPauseMonitor){
            isPaused = true;
        }
    }

    @Override
    public void start(IBiometricSampler<InputType,SubjectType> inputSampler,
                      IBiometricsEngineListener<InputType> listener) throws BiometricsException {
        // A null listener is rejected because every outcome is reported through it.
        if(listener == null){
            throw new Error("A listener must be provided.");
        }
        // Clears a pause left over from an earlier run, so the first sample request does not
        // block.
        isPaused = false;
        mCameraSampler = inputSampler;
        mEngineListener = listener;
        // init runs on the worker created in the constructor; a BiometricsException it throws is
        // reported through onError.
        executeOnBackgroundThread(initialize());
    }

    private Runnable initialize() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    init();
                } catch (BiometricsException e) {
                    e.printStackTrace();
                    onError(e.getErrorCode(),e.getMessage());
                }
            }
        };
    }

    /**
     * Stopping is reported as a cancellation and tears down the same way as the other terminal
     * events.
     */
    @Override
    public void stop() throws BiometricsException {
        onCancelled();
    }

    /**
     * Wraps the task so a throwable is printed rather than propagated; when the executor has been
     * shut down and nulled, the task is dropped with a warning, as with a sample arriving after a
     * terminal event.
     */
    protected void executeOnBackgroundThread(final Runnable runnable) {
        if(mExecutorService != null){
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try{
                        runnable.run();
                    } catch (Throwable t){
                        t.printStackTrace();
                    }

                }
            });
        } else {
            Log.w(LOG_TAG,"Attempting to submit "+runnable+" but executorService is null");
        }

    }

    /**
     * Posts to the main thread; throwables are printed rather than propagated into the looper.
     */
    protected void executeOnUIThread(final Runnable runnable){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    runnable.run();
                } catch (Throwable t){
                    t.printStackTrace();
                }

            }
        });
    }

    /**
     * Initializes the sampler, then posts basic sampling as a separate main-thread step; the
     * sampler's ready callback then reaches mSamplingReadyListener built in init.
     */
    private Runnable attachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                try{
                    mCameraSampler.init();
                    executeOnUIThread(startBasicSampling());
                } catch (BiometricsException be){
                    be.printStackTrace();
                    onError(be.getErrorCode(),be.getMessage());
                }
            }
        };
    }

    private Runnable startBasicSampling() {
        return new Runnable() {
            @Override
            public void run() {
                try{
                    mCameraSampler.startSampling(mSamplingReadyListener);
                } catch (BiometricsException e) {
                    onError(e.getErrorCode(),e.getMessage());
                }
            }
        };
    }

    private Runnable detachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                mCameraSampler.unInit();
            }
        };
    }

    /**
     * The chronometer is started here, on the caller's thread, when the first sample is handed
     * over, so the timeout counts from the first basic sample rather than from start.
     */
    private Runnable digestBasicSample(final InputType data) {
        if(mTimeoutMonitor == null){
            mTimeoutMonitor = new SimpleChronometer();
            mTimeoutMonitor.start();
        }
        return new Runnable() {
            @Override
            public void run() {
                // Second guard after the one in the sample callback: a sample queued before the
                // flag was set is dropped here instead of being digested.
                if(processing){
                    // Already processing a job
                    Log.w(LOG_TAG,"################# Concurrent processing job cancelled!");
                    return;
                } else {
                    processing = true;
                    if(mProcessor != null){
                        try {

                            // Elapsed time is compared with the whole chain's budget, not the
                            // current processor's own timeout.
                            if(mTimeoutMonitor.getElapsedMillis() <= grandTimeout){
                                SubjectType subjectType;
                                // No subject and no override: request another basic sample.
                                // Otherwise detailed sampling starts on the main thread, and the
                                // basic loop is not re-triggered on that branch.
                                if(null == (subjectType = mProcessor.detectSubject(data))
                                        && !startDetailedSampling){
                                    mRequestBasicSampleTrigger.call();
                                } else {
                                    executeOnUIThread(startDetailedSampling(subjectType));
                                }
                            } else {
                                Log.w(LOG_TAG,"Time-out.");
                                onTimeout();
                            }


                        } catch (BiometricsException be){
                            be.printStackTrace();
                            onError(be.getErrorCode(),be.toString());
                        } catch (Throwable t){
                            t.printStackTrace();
                            onError(BiometricsException.ERROR_UNKNOWN,"Unchecked exception "+t.toString());
                        }
                    }
                    // The flag is cleared after normal processing and after any exception, so the
                    // next sample can be digested.
                    processing = false;
                }
            }
        };

    }

    /**
     * Gives the sampler a listener chain: once detailed sampling is ready, request one sample for
     * the detected subject, then digest it on the background thread.
     */
    private Runnable startDetailedSampling(final SubjectType subjectType) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    mCameraSampler.startDetailedSampling(new IDetailedSamplingReadyListener<InputType, SubjectType>() {
                        @Override
                        public void onSamplingReady(IDetailedSampleRequest<InputType, SubjectType> kickoffTrigger) {
                            kickoffTrigger.requestSample(subjectType, new IDetailedSampleAvailableListener<InputType>() {
                                @Override
                                public void onSampleAvailable(InputType detailedDataSample) {
                                    executeOnBackgroundThread(digestDetailedSample(detailedDataSample));
                                }
                            });
                        }
                    });
                } catch (BiometricsException e) {
                    onError(e.getErrorCode(), e.getMessage());
                }
            }
        };
    }

    /**
     * processSample false means the processor needs more data, so the basic loop restarts; true
     * with handleResult true caches the result and moves to the next processor or completes; true
     * with handleResult false ends the run in failure.
     */
    private Runnable digestDetailedSample(final InputType sample) {
        return new Runnable() {
            @Override
            public void run() {
                try{
                    if(mProcessor.processSample(sample)){
                        BiometricsResult<InputType> results = mProcessor.getResults();
                        if (mProcessor.handleResult(results)) {
                            // Add to results map
                            cacheResult(mProcessor.getResults());

                            // proceed to next pair
                            if(!prepareNextPair()){
                                // No next pair: trigger the completion callback
                                onComplete();
                            } else {
                                // This will trigger basic sample requesting/digesting, detailed sample digesting,
                                // onto next Processor
                                mRequestBasicSampleTrigger.call();

                            }
                        } else {
                            // failure
                            onFailure();
                        }
                    } else {
                        // Processor not done: back to basic sampling, which detects the subject
                        // again before the next detailed sample.
                        mRequestBasicSampleTrigger.call();
                    }
                } catch (BiometricsException be){
                    onError(be.getErrorCode(),"Error digesting sample: "+be.toString());
                } catch(Throwable e){
                    onError(BiometricsException.ERROR_UNKNOWN,"Unchecked exception "+e.toString());
                }
            }
        };

    }

    /**
     * Results are keyed by UID; a later result with the same UID is merged into the stored one, so
     * processors sharing a UID contribute to one entry.
     */
    private void cacheResult(BiometricsResult<InputType> result) {
        if(mResultsMap.containsKey(result.getUID())){
            // A result for this id already exists. Merge.
            mResultsMap.get(result.getUID()).merge(result);
        } else {
            // New result. Directly add
            mResultsMap.put(result.getUID(),result);
        }

    }


    private final Object mPauseMonitor = new Object();


    /**
     * Shuts down the executor it is running on first; shutdown lets the running task finish, so
     * init still completes. It then loads the first processor, failing when none was added, builds
     * the readiness chain and creates a fresh single-thread executor before the sampler is
     * attached.
     */
    private void init() throws BiometricsException {

        // Shut down any previous executor
        safeShutdown();

        if(!prepareNextPair()){
            throw new BiometricsException("There are no processors available",BiometricsException.ERROR_INITIALIZATION);
        }
        // Readiness takes two steps: the sampler reports ready, then the engine listener is asked
        // and calls back; only then is the request trigger built and fired for the first sample.
        mSamplingReadyListener = new ISamplingReadyListener<InputType>() {
            @Override
            public void onSamplingReady(final ISampleRequest<InputType> kickoffTrigger) {
                mEngineListener.onSamplingReady(new ICallback() {
                    @Override
                    public void call() {
                        mRequestBasicSampleTrigger = new ICallback() {
                            @Override
                            public void call() {
                                // Blocks whichever thread calls the trigger, which may be the
                                // single background worker, until resume clears the flag; an
                                // interrupt ends the wait and sampling continues.
                                if(isPaused){
                                    // Wait on pause monitor
                                    synchronized (mPauseMonitor){
                                        try {
                                            while(isPaused) mPauseMonitor.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Resume engine time-out
                                    if(mTimeoutMonitor != null) mTimeoutMonitor.restart();
                                }
                                kickoffTrigger.requestSample(new ISampleAvailableListener<InputType>() {
                                    @Override
                                    public void onSampleAvailable(InputType basicDataSample) {
                                        // While a digest is running, this sample is discarded and
                                        // another is requested at once instead of queueing more
                                        // work.
                                        if(processing ){
                                            mRequestBasicSampleTrigger.call();
                                        } else {
                                            executeOnBackgroundThread(digestBasicSample(basicDataSample));
                                        }
                                    }
                                });
                            }
                        };
                        mRequestBasicSampleTrigger.call();
                    }
                });
            }
        };
        // Create the processing executor
        mExecutorService = Executors.newFixedThreadPool(1);

        executeOnUIThread(attachSampler());

    }

    @Override
    public long getTimeout() {
        return this.grandTimeout;
    }

    /**
     * Teardown is split: the sampler is detached on the main thread, the processor released on the
     * background thread after already-queued tasks, then the executor shut down from a separate
     * thread.
     */
    public void uninit(){
        executeOnUIThread(detachSampler());
        executeOnBackgroundThread(uninitDelegate());
    }

    /**
     * Releases the current processor, then takes the next from the front of the list, initializes
     * it and registers the sampler as its message listener; the cast fails unless the sampler also
     * implements ISamplingMessageListener. Returns false once the list is empty.
     */
    private boolean prepareNextPair() throws BiometricsException {

        if(mProcessor != null){
            mProcessor.uninit();
            mProcessor = null;
        }

        if(allComponents.size() > 0){
            ModularBiometricProcessor proc = allComponents.remove(0);

            proc.init();
            proc.addSampleListener((ISamplingMessageListener)mCameraSampler);
            mProcessor = proc;
        }

        if(mProcessor != null){
            return true;
        } else {
            return false;
        }

    }

    private Runnable uninitDelegate(){
        return new Runnable() {
            @Override
            public void run() {
                if(mProcessor != null){
                    mProcessor.uninit();
                }
                asyncShutdown();
            }
        };
    }



    /**
     * safeShutdown runs on a newly started thread rather than on the worker executing
     * uninitDelegate.
     */
    private void asyncShutdown() {
        Thread t = new Thread(){
            public void run(){
                safeShutdown();
            }
        };
        t.start();
    }

    /**
     * shutdown still lets queued tasks run; nulling the field makes later
     * executeOnBackgroundThread calls drop their tasks with a warning.
     */
    private void safeShutdown() {
        if(mExecutorService != null){
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Set while a basic sample is being digested and also read from the sampler's callback thread,
     * hence volatile.
     */
    private volatile boolean processing = false;
    private Map<String,BiometricsResult<InputType>> mResultsMap = new HashMap<>();

    /**
     * Each terminal method tears down first, then posts its code; the listener is called later on
     * the main thread by handleMessage.
     */
    private void onComplete(){
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_COMPLETE).sendToTarget();
    }
    private void onFailure(){
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_FAILURE).sendToTarget();
    }
    private void onLivenessFailure(){
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_LIVENESS_FAILURE).sendToTarget();
    }
    private void onTimeout(){
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_TIMEOUT).sendToTarget();
    }
    private void onCancelled(){
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_CANCELLED).sendToTarget();
    }
    /**
     * Code and message travel in the message's Bundle; handleMessage falls back to ERROR_UNKNOWN
     * and "Unknown" when they are absent.
     */
    private void onError(int errorCode,String message){
        uninit();
        Message msg = mUiHandler.obtainMessage(DISPATCH_ON_ERROR);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_MESSAGE,message);
        bundle.putInt(EXTRA_KEY_CODE,errorCode);
        msg.setData(bundle);
        msg.sendToTarget();
        Log.w(LOG_TAG,"Error: "+message);
    }

    /**
     * Throwables from listener callbacks are logged, not rethrown, so the main looper keeps
     * running. Returning false lets the Handler's own handleMessage run afterwards, which does
     * nothing for a plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what){
                case DISPATCH_ON_COMPLETE:
                    // Completion receives a copy of the cached results, keyed by UID.
                    if(mEngineListener != null) mEngineListener.onComplete(exportResults());
                    break;
                case DISPATCH_ON_FAILURE:
                    if(mEngineListener != null) mEngineListener.onFailure();
                    break;
                case DISPATCH_ON_CANCELLED:
                    if(mEngineListener != null) mEngineListener.onCancelled();
                    break;
                case DISPATCH_ON_TIMEOUT:
                    if(mEngineListener != null) mEngineListener.onTimeout();
                    break;
                case DISPATCH_ON_ERROR:
                    if(mEngineListener != null) mEngineListener.onError(msg.getData().getInt(EXTRA_KEY_CODE,BiometricsException.ERROR_UNKNOWN),
                            msg.getData().getString(EXTRA_KEY_MESSAGE,"Unknown"));
                    break;
                case DISPATCH_ON_LIVENESS_FAILURE:
                    if(mEngineListener != null) mEngineListener.onLivenessFailure();
                    break;
            }
        } catch(Throwable t){
            Log.e(LOG_TAG,"Unchecked exception on listener category "+msg.what,t);
        }
        return false;
    }

}
