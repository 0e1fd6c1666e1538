/*
 * Runs one biometric capture session whose subject detection, sample digesting and result handling
 * are delegated to strategies installed through setters, each wrapped so that delegate failures
 * surface as BiometricsException. processSample submits each sample to a single-thread worker that
 * digests it, stores non-null digests in the shared results and resets the attempt count. A digest
 * failure is recorded and rethrown by the next detectSubject call on the caller's thread. Samples
 * still being digested count toward the required total, so processSample reports completion once
 * stored plus pending samples reach that total and the last digest has finished. init must run
 * before processSample, and uninit shuts the workers down.
 */
package com.drateria.sdk.core.biometrics.engine.processing;

import android.util.Log;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ModularBiometricProcessor<InputType, SubjectType> implements

        // default result-handling termination strategy
        IBiometricResultHandler<InputType>,

        // default digest generation
        IBiometricDigestTemplateMethod<InputType>,

        // actual biometric lifecycle

        IBiometricProcessor<InputType, SubjectType>,

        IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> {

    /**
     * The constructor rejects anything lower, so a 4999 ms timeout throws
     * IllegalArgumentException.
     */
    public static final long MIN_ALLOWED_TIMEOUT_MILLIS = 5000;
    private final long mTimeoutMillis;
    /**
     * Number of stored digests, plus digests still running, that processSample needs before it
     * returns true; always at least 1.
     */
    private final int mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    /**
     * Filled only by the digest worker thread; getResults hands out a new result merged from this
     * one.
     */
    private final BiometricsResult<InputType> mResults;
    /**
     * Passed as the wait flag to checkAndWaitForExecution. That method also calls get whenever the
     * future is not done, so processSample blocks until each digest finishes in either mode.
     */
    private final boolean mIsAsyncMode;
    private final AtomicInteger fpsCounter = new AtomicInteger(0);

    /**
     * Single-thread pool built by init, so digests run one at a time in submission order.
     */
    private ExecutorService mDetailedSampleExecutorService;
    private ExecutorService mBasicSampleExecutorService;

    /**
     * Digests submitted but not yet finished: processSample increments it and the worker
     * decrements it in its finally block. It is added to the stored count so that pending samples
     * count toward the target.
     */
    volatile private int pips = 0;
    private static final String LOG_TAG = ModularBiometricProcessor.class.getName();

    private final String uid;

    /**
     * detectSubject throws once attempts is strictly greater than this value.
     */
    private final int allowedRetries;

    static public boolean showFailedDialog = false;

    /**
     * processSample calls since the last non-null digest; the caller increments it and the worker
     * resets it, hence volatile.
     */
    private volatile int attempts = 0;

    /**
     * Set by the worker when a digest throws; nothing in this class clears it, so every later
     * detectSubject call fails.
     */
    private Throwable unrecoverableError;

    /**
     * When null, digestTemplateMethod throws the method-not-found error.
     */
    private IBiometricDigestTemplateMethod<InputType> mSampleDigest;

    /**
     * When null, detectSubjectTemplateMethod throws the method-not-found error.
     */
    private IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> mSubjectDetector;

    /**
     * When null, handleResult returns false.
     */
    private IBiometricResultHandler<InputType> resultsHandler;

    private long requiredSteadyTime = 0;

    @Override
    public void addSampleListener(ISamplingMessageListener listener) {
    }

    /**
     * @param uid                                             unique identifier for his processor
     * @param timeoutMillis                                   timeout for the entire acquisition and
     *                                                        processing process for this
     *                                                        particular GUID
     * @param detailedSamplesRequiredCountToDetectSubjectId   minimum number of individual
     *                                                        samples that need to
     *                                                        be correctly processed in order to return success
     * @param allowedProcessingRetriesCount                   the number of allowed processing retries to be performed
     *                                                        before raising {@link BiometricsException}
     *                                                        with the digest-retries-exceeded error code
     * @param processAsync                                    uses a background worker for processing the individual
     *                                                        samples
     */
    public ModularBiometricProcessor(final String uid,
                                     final long timeoutMillis,
                                     final int detailedSamplesRequiredCountToDetectSubjectId,
                                     final int allowedProcessingRetriesCount,
                                     final boolean processAsync) {

        if (detailedSamplesRequiredCountToDetectSubjectId < 1
                ||
                timeoutMillis < MIN_ALLOWED_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException("requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < 5s");
        }

        this.uid = uid;
        mTimeoutMillis = timeoutMillis;
        mRequiredNumberOfSuccessfullyProcessedDetailedSamples = detailedSamplesRequiredCountToDetectSubjectId;
        mIsAsyncMode = processAsync;
        // Results carry the same uid that getUID returns.
        mResults = new BiometricsResult<InputType>(uid);
        allowedRetries = allowedProcessingRetriesCount;
    }

    public void setSubjectDetector(final IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> verifier) {
        mSubjectDetector = verifier;
    }

    public void setSampleDigest(IBiometricDigestTemplateMethod<InputType> mSampleDigest) {
        this.mSampleDigest = mSampleDigest;
    }

    public void setResultHandler(IBiometricResultHandler<InputType> resultHandler) {
        resultsHandler = resultHandler;
    }

    @Override
    public long getTimeout() {
        return mTimeoutMillis;
    }

    public void setRequiredSteadyTime(long processRequiredSteadyTime) {
        this.requiredSteadyTime = processRequiredSteadyTime;
    }

    @Override
    public void init() throws BiometricsException {
        // Recreated on every init, so a processor can be reinitialised after uninit; processSample
        // needs these pools to exist first.
        mDetailedSampleExecutorService = Executors.newFixedThreadPool(1);
        mBasicSampleExecutorService = Executors.newFixedThreadPool(1);
        fpsCounter.set(0);
    }

    @Override
    public final String getUID() {
        return uid;
    }

    @Override
    public final SubjectType detectSubject(final InputType data) throws BiometricsException {
        // An error from an earlier digest surfaces here, before any retry check or detection runs.
        if (unrecoverableError != null) {
            // ideally we should just rethrow...
            if(unrecoverableError instanceof BiometricsException) {
                throw (BiometricsException) unrecoverableError;
            }
            throw new BiometricsException("Unexpected exception",unrecoverableError, BiometricsException.ERROR_CAUSED_BY_UNCHECKED_EXCEPTION);
        }
        // let's first enforce that we don't exceed the DM specific max retries limit
        doesNumberOfAttemptsExceedAllowedRetries(attempts, allowedRetries);

        return detectSubjectTemplateMethod(data);
    }

    /**
     * The comparison is strict: with allowedRetries 3, attempts of 3 passes and attempts of 4
     * throws the retries-exceeded error.
     */
    public void doesNumberOfAttemptsExceedAllowedRetries(int attempts, int allowedRetries)
            throws BiometricsException {
        if(attempts > allowedRetries) {
            throw new BiometricsException("Digesting retries exceeded", BiometricsException.ERROR_DIGESTING_RETRIES_EXCEEDED);
        }
    }

    @Override
    public final boolean processSample(final InputType inputSample)
            throws BiometricsException {

        // Incremented before submission so the pending sample is already counted when the worker
        // decrements it.
        pips++;

        // Reset only by a non-null digest. A digest that returns null without throwing leaves the
        // count climbing toward the retry limit.
        attempts++;

        // invoke digest in the background
        final Future<byte[]> executionMonitor = mDetailedSampleExecutorService
                .submit(new Callable<byte[]>() {
                    // Runs on the worker thread and returns null on failure instead of throwing,
                    // so the future completes normally even when digesting fails.
                    private byte[] digestSample() {
                        byte[] result = null;
                        try {
                            result = digestTemplateMethod(inputSample);
                        } catch (BiometricsException ex) {

                            Log.w(LOG_TAG, "Failed digesting input", ex);
                            unrecoverableError = ex;

                        } finally {

                            // addResult runs before pips is decremented, so for a moment the
                            // sample counts twice and the total never dips while it moves from
                            // pending to stored.
                            if (result != null) {
                                mResults.addResult(inputSample,
                                        result);
                                attempts = 0;
                            }

                            --pips;
                        }
                        return result;
                    }

                    @Override
                    public final byte[] call() throws Exception {
                        return digestSample();
                    }
                });

        // always, now, trying to wait for the processing
        // to complete...
        final boolean monitorFinished = checkAndWaitForExecution(executionMonitor, mIsAsyncMode);

        // early return while more samples are still needed
        if (needMoreInputSamples()) {
            return false;
        }

        // Guarantees the last needed digest has finished before the final count is taken.
        if (!monitorFinished) {
            checkAndWaitForExecution(executionMonitor, true);
        }

        // Recounts after the wait. If the final digest returned null or failed, pips dropped
        // without a stored result (for example 2 stored and 0 pending against 3 required), so the
        // result is false.
        return needMoreInputSamples() ? false : true;
    }

    private boolean needMoreInputSamples() {

        return getCurrentlyAcquiredSamplesCount() < mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    /**
     * Returns whether the future is done. Interruption, execution and cancellation exceptions from
     * get are printed and swallowed, so an interrupted wait can return false.
     */
    private boolean checkAndWaitForExecution(final Future<byte[]> executionMonitor, boolean wait) {
        if (wait || !executionMonitor.isDone()) {
            try {
                executionMonitor.get(); // wait until the sample is processed
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return executionMonitor.isDone();
    }

    /**
     * Includes in-flight digests, so it can exceed the number of results that getResults will
     * contain.
     */
    public int getCurrentlyAcquiredSamplesCount() {
        return mResults.count() + pips;
    }

    public int getRequiredDetailedSamplesCount() {
        return mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    @Override
    public BiometricsResult<InputType> getResults() {
        // A fresh result object, so the caller receives a separate result instead of the internal
        // one.
        final BiometricsResult<InputType> merged = new BiometricsResult<InputType>(uid)
                .merge(mResults);
        return merged;
    }

    @Override
    public void uninit() {

        // shutdownNow interrupts a running digest; both pools must have been created by init
        // before this runs.
        if (!mDetailedSampleExecutorService.isShutdown()) {
            mDetailedSampleExecutorService.shutdownNow();
        }

        if (!mBasicSampleExecutorService.isShutdown()) {
            mBasicSampleExecutorService.shutdownNow();
        }
    }

    /**
     * A BiometricsException from the delegate passes through unchanged; any other throwable is
     * wrapped with the digesting-exception code.
     */
    @Override
    public byte[] digestTemplateMethod(InputType inputData) throws BiometricsException {
        if (mSampleDigest != null) {
            try {
                return mSampleDigest.digestTemplateMethod(inputData);
            } catch (Throwable ex) {
                if (ex instanceof BiometricsException) {
                    throw ex;
                }
                throw new BiometricsException("Unchecked exception when digesting input", ex, BiometricsException.ERROR_DIGESTING_EXCEPTION);
            }
        }
        throw new BiometricsException("Digest Template Method impl not found", BiometricsException.ERROR_DIGESTING_METHOD_NOT_FOUND);
    }

    /**
     * Same wrapping as digesting: BiometricsException passes through, and other throwables get the
     * detecting-subject-exception code.
     */
    @Override
    public SubjectType detectSubjectTemplateMethod(final InputType inputData)
            throws BiometricsException {

        if (mSubjectDetector != null) {
            try {
                return mSubjectDetector.detectSubjectTemplateMethod(inputData);
            } catch (Throwable ex) {
                if (ex instanceof BiometricsException) {
                    throw ex;
                } else {
                    throw new BiometricsException("Unchecked exception when detecting subject ", ex, BiometricsException.ERROR_DETECTING_SUBJECT_EXCEPTION);
                }
            }
        }
        throw new BiometricsException("Detect Template Method impl not found", BiometricsException.ERROR_DETECTING_METHOD_NOT_FOUND);
    }

    /**
     * A missing handler and a handler that throws both yield false; the throwable is logged, not
     * propagated.
     */
    @Override
    public boolean handleResult(BiometricsResult<InputType> biometricDigestResult) {

        if (resultsHandler != null) {
            try {
                return resultsHandler
                        .handleResult(biometricDigestResult);
            } catch (Throwable ex) {
                Log.e(LOG_TAG, "Handler delegate {" + resultsHandler + "} failed miserably. " +
                        "Gently ignoring & recovering.. This will be a failed OP.", ex);
            }
        }
        return false;
    }
}
