package com.drateria.sdk.model.biometrics.engine.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.processing.IBiometricDigestTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricSubjectDetectorTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.core.time.SimpleChronometer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ModularBiometricProcessor is a biometrics processor template implementation which uses provided
 * Subject Detector, Biometrics Sample Digester and Result Handler to carry out overall processing
 *
 * @param <InputType>   BiometricsSample data type
 * @param <SubjectType> Detected Subject data type
 */
public class ModularBiometricProcessor<InputType, SubjectType> implements IBiometricProcessor<InputType, SubjectType>, IBiometricDigestTemplateMethod<InputType>, IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType>, IBiometricResultHandler<InputType> {

    /**
     * Implements the three template-method interfaces itself by delegating to the objects given
     * through the setters, so processing code can call this instance directly.
     */
    private static final String LOG_TAG = ModularBiometricProcessor.class.getName();
    public static final long MIN_ALLOWED_TIMEOUT_MILLIS = 5000;//at least 5 seconds
    private final String uid;
    private final int allowedRetries;
    /**
     * Incremented on every processSample call and reset to 0 only when a digest yields output. For
     * example, with allowedRetries 2, three submitted samples in a row without output make the
     * next detectSubject throw code 7.
     */
    private volatile int attempts = 0;
    /**
     * Any checked or unchecked throwables which seemingly should <b>not</b> be classified as
     * retryable errors are kept here and made available on the next subject detector call back
     * invocation. These contain exceptions might be recoverable or unrecoverable. The main
     * difference with retryable errors is that there is no point retrying (in the current processing
     * run) because either the log is wrong or something is so inherently wrong that any time/CPU
     * spent on retries is expected to be wasted. On other words, it's "faster-to-throw-than-retry".
     */
    private Throwable unrecoverableError;
    private IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> mSubjectDetector;
    private IBiometricDigestTemplateMethod<InputType> mSampleDigest;
    private IBiometricResultHandler<InputType> resultsHandler;
    /**
     * Measures how long a subject stays detected. It is stopped when detection fails, when a
     * sample is submitted, when the detector changes and on init.
     */
    private SimpleChronometer mStillTimeMonitor;
    private long requiredSteadyTime = 0;

    private final long mTimeoutMillis;
    private final int mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    private final boolean mIsAsyncMode;
    /**
     * Created in init and shut down in uninit, so processSample and uninit need init first. Each
     * is a single-thread pool, so digests run one at a time in submission order.
     */
    private ExecutorService mDetailedSampleExecutorService, mBasicSampleExecutorService;


    /**
     * @param uid                                   BiometricsSample UID
     * @param timeoutMillis                         Timeout (in milliseconds) to be used until (so far partial) results should be handled
     * @param reqSamplesCount                       Number of required (somewhat different) unique samples (biometrics inputs)
     * @param allowedProcessingRetriesCount         Number of retries for digesting biometric samples e.g. log reader read failures
     * @param isAsyncMode                           If true, callers of {@link #processSample(Object)} shall only block until minimum required number of samples is acquired
     */
    public ModularBiometricProcessor(String uid,
                                     long timeoutMillis,
                                     int reqSamplesCount,
                                     int allowedProcessingRetriesCount,
                                     boolean isAsyncMode) {
        // Rejects reqSamplesCount below 1 and timeouts under 5000 ms.
        // allowedProcessingRetriesCount is not checked.
        if (reqSamplesCount < 1 || timeoutMillis < MIN_ALLOWED_TIMEOUT_MILLIS) throw new IllegalArgumentException(
                "requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < 5s"
        );
        this.uid = uid;
        this.mTimeoutMillis = timeoutMillis;
        this.mRequiredNumberOfSuccessfullyProcessedDetailedSamples = reqSamplesCount;
        this.mIsAsyncMode = isAsyncMode;
        mResults = new BiometricsResult<>(uid);
        allowedRetries = allowedProcessingRetriesCount;
        mStillTimeMonitor = new SimpleChronometer();
    }

    /**
     * Set a detector verifies that the subject is a proper source of biometrics data e.g. looking at the camera device or placing your wrist close to the beacon sensor.
     *
     * @param verifier Subject Detector Template Method implementaion
     */
    public void setSubjectDetector(IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> verifier) {
        mSubjectDetector = verifier;
        // A new detector starts from the undetected state, so still timing begins again on its
        // first hit.
        mStillTimeMonitor.stop();
    }

    /**
     * @param mSampleDigest provides a calculated biometrics template from a biometrics sample
     */
    public void setSampleDigest(IBiometricDigestTemplateMethod<InputType> mSampleDigest) {
        this.mSampleDigest = mSampleDigest;
    }

    /**
     * @param resultHandler a handler implementation which will process biometrics results and set "biometrics ready" parameter according to which processing code will run
     */
    public void setResultHandler(IBiometricResultHandler<InputType> resultHandler) {
        this.resultsHandler = resultHandler;
    }

    @Override
    public long getTimeout() {
        return mTimeoutMillis;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() throws BiometricsException {

    }

    public void setRequiredSteadyTime(long requiredSteadyTime) {
        this.requiredSteadyTime = requiredSteadyTime;
    }

    @Override
    public void init() throws BiometricsException {
        // Fresh pools on every init, so init after uninit works again.
        mDetailedSampleExecutorService = Executors.newFixedThreadPool(1);
        mBasicSampleExecutorService = Executors.newFixedThreadPool(1);
        fpsCounter.set(0);
        mStillTimeMonitor.stop();
    }

    @Override
    public final String getUID() {
        return uid;
    }

    /**
     * @param data Must not block
     * @return detected subject data instance or <code>null</code> if any or valid/matching biometric features was found in given input
     * @throws BiometricsException
     */
    @Override
    public final SubjectType detectSubject(InputType data) throws BiometricsException {
        // Nothing in this class clears a stored error, so it is rethrown on every later call.
        // Non-BiometricsException throwables are wrapped with code 2.
        if (unrecoverableError != null) {
            if (unrecoverableError instanceof BiometricsException) {
                throw (BiometricsException) unrecoverableError;
            } else {
                throw new BiometricsException("Unexpected exception", unrecoverableError, BiometricsException.ERROR_CAUSED_BY_UNCHECKED_EXCEPTION);
            }
        } else if (attempts > allowedRetries) {
            throw new BiometricsException("Digesting retries exceeded", BiometricsException.ERROR_DIGESTING_RETRIES_EXCEEDED);
        }

        SubjectType subject = null;
        if (null == (subject = detectSubjectTemplateMethod(data))) {
            // No subject has been detected for given input => no process -> stop timing
            mStillTimeMonitor.stop();
        } else if (!mStillTimeMonitor.isRunning()) {
            // Subject has been detected and still timer is not initialized -> init
            mStillTimeMonitor.start();
        }
        return subject;
    }

    private final AtomicInteger fpsCounter = new AtomicInteger(0);
    private final BiometricsResult<InputType> mResults;
    /**
     * Counts submitted but unfinished digests. The caller increments it and the worker decrements
     * it in finally, so it drops even when the digest throws.
     */
    private volatile int pips = 0;

    @Override
    public final boolean processSample(final InputType inputSample) throws BiometricsException {
        mStillTimeMonitor.stop();//always reset still time monitor regardless whether the sample will fail to be processed or not
        pips++;//number of pending processing requests
        attempts++;//number of unsuccessful processing retries attempts (due to exceptions)
        //add processSample request to the task execution queue
        Future<byte[]> executionMonitor = mDetailedSampleExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                long startNS = System.nanoTime();
                byte[] output = null;
                try {
                    output = digestTemplateMethod(inputSample);
                } catch (BiometricsException bpe) {
                    Log.w(LOG_TAG, "Failed digesting input", bpe);
                    // Kept whole, so detectSubject rethrows it with its own code.
                    unrecoverableError = bpe;
                } finally {
                    Log.d(LOG_TAG, "Processed in " + (System.nanoTime() - startNS) / 1000 / 1000 + "ms");
                    if (output != null) {
                        // Only non-null output counts as an acquired sample. A failed digest
                        // leaves mResults unchanged.
                        mResults.addResult(inputSample, output);
                        attempts = 0;//reset retries count on successfully processed sample so you'll be safe again for upcoming exceptions
                    }
                    pips--;//current processing task is complete => we are surely okay to decrement
                }
                return output;
            }
        });
        boolean executionComplete = checkAndWaitForExecution(executionMonitor, mIsAsyncMode);//always wait for minimum number of samples to be acquired processSample()
        // After the wait this task is no longer pending. For example, with 3 required and 2
        // stored, a digest that produced no output returns false here.
        if (needMoreInputSamples()) {
            return false;//we have more samples to collect (even if already start analyzing the instances)
        }

        // Either required number of detailed samples is collected or willing to wait for all results => just wait for all
        if (!executionComplete) {
            // Wait for all pending tasks to be completed.
            checkAndWaitForExecution(executionMonitor, true);
        }

        // Recomputed after the final wait, so it reflects only digests that actually produced
        // output.
        boolean hasEnoughSamples = !needMoreInputSamples();
        return hasEnoughSamples;
    }

    private boolean needMoreInputSamples() {
        return getCurrentlyAcquiredSamplesCount() < mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    /**
     * get() runs whenever the task is not yet done, whatever forceWait is. The call therefore
     * returns only after the task completes, or after get() is interrupted or fails; the result is
     * read again from isDone().
     */
    private boolean checkAndWaitForExecution(Future<byte[]> executionMonitor, boolean forceWait) {
        if (forceWait || !executionMonitor.isDone()) {
            try {
                executionMonitor.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return executionMonitor.isDone();
    }


    /**
     * For example, 2 stored results plus 1 digest still running gives 3, although that digest may
     * still fail.
     */
    public int getCurrentlyAcquiredSamplesCount() {
        // total count is the number of completed OPs which did not fail to process
        // plus the current number of pending successful OPs
        return mResults.count() + pips;
    }

    public int getRequiredDetailedSamplesCount() {
        return mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    @Override
    public void addSampleListener(ISamplingMessageListener samplerListener) {

    }

    @Override
    public BiometricsResult<InputType> getResults() {
        // Merges into a new BiometricsResult rather than handing out mResults itself.
        return new BiometricsResult<InputType>(uid).merge(mResults);
    }

    @Override
    public void uninit() {
        // shutdownNow discards queued digests and attempts to interrupt a running one. Both fields
        // are null until init has run.
        if (!mDetailedSampleExecutorService.isShutdown()) {
            mDetailedSampleExecutorService.shutdownNow();
        }
        if (!mBasicSampleExecutorService.isShutdown()) {
            mBasicSampleExecutorService.shutdownNow();
        }
    }

    @Override
    public byte[] digestTemplateMethod(InputType inputData) throws BiometricsException {
        // Every failure leaves as BiometricsException: code 6 when no digester is set, code 5 for
        // any other throwable.
        if (mSampleDigest != null) {
            try {
                return mSampleDigest.digestTemplateMethod(inputData);
            } catch (Throwable t) {
                if (t instanceof BiometricsException) {
                    throw (BiometricsException) t;
                } else {
                    throw new BiometricsException("Unchecked exception when digesting input", t, BiometricsException.ERROR_DIGESTING_EXCEPTION);
                }
            }
        } else {
            throw new BiometricsException("Digest Tempplate Method impl not found", BiometricsException.ERROR_DIGESTING_METHOD_NOT_FOUND);
        }
    }

    @Override
    public SubjectType detectSubjectTemplateMethod(InputType sampleData) throws BiometricsException {
        // Every failure leaves as BiometricsException: code 4 when no detector is set, code 3 for
        // any other throwable.
        if (mSubjectDetector != null) {
            try {
                return mSubjectDetector.detectSubjectTemplateMethod(sampleData);
            } catch (Throwable t) {
                if (t instanceof BiometricsException) {
                    throw (BiometricsException) t;
                } else {
                    throw new BiometricsException("Unchecked exception when detecting subject ", t, BiometricsException.ERROR_DETECTING_SUBJECT_EXCEPTION);
                }
            }
        } else {
            throw new BiometricsException("Detect Template Method impl not found", BiometricsException.ERROR_DETECTING_METHOD_NOT_FOUND);
        }
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {
        // Never throws. A missing handler or any throwable from it yields a FATAL_ERROR outcome.
        if (resultsHandler != null) {
            try {
                return resultsHandler.handleResult(biometricDigestResult);
            } catch (Throwable notIgnored) {
                Log.e(LOG_TAG, "Handler delegate {" + resultsHandler + "} failed miserably. Gently ignoring & recovering.. This will be a failed OP.", notIgnored);
            }
        }
        return new BiometricOutcome(false, BiometricOutcome.FATAL_ERROR, "Failed biometric handle result operation");
    }
}
