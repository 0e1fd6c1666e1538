/*
 * Runs one capture session inside an activity. On create it opens a key-value store, optionally
 * asks which hands to capture, then shows the subclass's fragment. Once the fragment reports
 * ready, the session checks device support, camera, loader and licence, registers the camera and
 * UI with the integration, and starts an enroll, export, authenticate or enroll-export flow with a
 * JSON config. The integration answers through FourFCallbacks, which runs one of the inner command
 * classes; they store templates, publish data in DataHolder, set the activity result and dismiss
 * the UI through finish(reason), mostly posted to the main-thread handler. Back press and pause
 * only request a cancel.
 */
package com.drateria.sdk.fourf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.fourf.camera.FourFCameraException;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.support.BiometricBaseActivity;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * Class recommendation is to not be used directly but created other classes by
 * sub-classing it (adhering to the site effects of this class)
 *
 */
public abstract class FourFBiometricsActivity extends BiometricBaseActivity {

    /**
     * Key-value store created by openStorage in onCreate. It backs both the template store and the
     * stored liveness flag, and stays null until onCreate has run.
     */
    private IKVStore mPersistence;
    /**
     * Handler on the main looper. The commands post their result handling and finish(reason)
     * through it, so that UI work runs on the main thread whatever thread the integration calls
     * back on.
     */
    private Handler mMainHandler;
    /**
     * Not set in onCreate. It is reopened through openTemplateStore each time a template is stored
     * or restored.
     */
    private ITemplatesStorage mStorage;
    /**
     * Callbacks passed to the integration for the mode chosen in kickOffFourF; they pair that
     * mode's success command with a FailedCommand.
     */
    private ResponseCallbacks mCallbacks;
    /**
     * Created in kickOffFourF. finish(reason) dereferences it, so that method relies on
     * kickOffFourF having run first.
     */
    private FourFUIWrapper mFourFUI;
    private IFourFCamera mCamera;
    /**
     * Appended to the "4F" id to form the store key "4F_useFourFLiveness".
     */
    private static final String SUFFIX_USE_FOURF_LIVENESS = "_useFourFLiveness";

    /**
     * Subclasses supply the screen. The bound requires a Fragment that also implements
     * FourFUIInterface, so the same object can be shown with showFragment and wrapped by
     * FourFUIWrapper.
     */
    protected abstract <FourFFragmentInterfaceUnion extends Fragment & FourFUIInterface> FourFFragmentInterfaceUnion fragmentToShow();

    private ITemplatesStorage openTemplateStore() {
        // return a specific implementation for storing and retrieving templates
        IKVStore persistence = mPersistence;
        // Templates are kept under the "4F" id inside mPersistence, so this must only be called
        // after onCreate has assigned that store.
        return new BytesTemplatesStorage("4F", persistence);
    }

    /**
     * Default store is a new InMemoryKVStore for each onCreate. Subclasses override this to supply
     * another source for templates and the liveness flag.
     */
    protected IKVStore openStorage() {
        return new InMemoryKVStore();
    }

    /**
     * Order of precedence: the global config forcing liveness wins, then a value read from the
     * store, and otherwise false. For example, stored bytes of "true" give true, "TRUE" also gives
     * true, "yes" gives false, and a missing key or empty value gives false.
     */
    protected boolean isUsingFourFLiveness() {
        // in case that the config was set to true we would like to force fourF liveness as true.
        if (ExportConfig.getUseLiveness()) {
            return true;
        } else if (mPersistence != null) {
            // here we use the keyValuePersistence
            // it could be an embedded json file, SharedPreferences or even Shared resources
            // it's up to the developer to decide where he wants to store his properties
            String key_useFourFLiveness = "4F" + SUFFIX_USE_FOURF_LIVENESS;
            if (mPersistence.contains(key_useFourFLiveness)) {
                byte[] raw_propfor4f = mPersistence.read(key_useFourFLiveness);
                if (raw_propfor4f != null && raw_propfor4f.length > 0) {
                    // The bytes are decoded with the platform default charset before parsing.
                    return Boolean.parseBoolean(new String(raw_propfor4f));
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        // initialise analytics and report the device info
        Analytics.init(this);
        Analytics.splitLog();
        Analytics.sendDeviceInfo("4FF");
        // Keeps the screen on while capturing; the flag is added before super.onCreate and the
        // layout are set up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_fragment_main);
        mMainHandler = new Handler(Looper.getMainLooper());
        // openStorage should process and store correctly the persistence from the driver initiating the transaction,
        // if such information is required
        mPersistence = openStorage();

        // Hand selection is offered only for the two enrolling modes, and only when the config
        // enables it. The capture then starts from the dialog after a hand is picked, because that
        // choice changes the finger config read later when the JSON is built.
        if ((isEnrollment() || isEnrollExport()) && ExportConfig.isEnrollmentHandSelectionEnabled()) {
            showEnrollmentHandSection(new Runnable() {
                          @Override
                          public void run() {
                              kickOffFourF();
                          }
                      });
        } else {
            kickOffFourF();
        }
    }

    /**
     * True for enrollment, enroll-export and export, and false otherwise, so an authentication run
     * skips the instruction screen. Subclasses may override this.
     */
    protected boolean showInstructionScreen() {
        return isEnrollment() || isEnrollExport() || isExport();
    }

    private <FourFFragmentInterfaceUnion extends Fragment & FourFUIInterface>  void kickOffFourF() {
        // The fragment is created and wrapped before the ready listener is installed. The finish
        // calls below depend on mFourFUI already being set.
        FourFFragmentInterfaceUnion fragmentUI = fragmentToShow();
        mFourFUI = new FourFUIWrapper(fragmentUI);
        // Set before the fragment is shown, so it is in place when the fragment starts.
        fragmentUI.setShowInstructionScreen(showInstructionScreen());
        // Runs later, when the shown fragment reports it is ready or failed; showFragment below is
        // what triggers that.
        mFourFUI.onReady(new onFourFFragmentReadyListener() {
            @Override
            public void onFourFFragmentFail() {
                finishActivityWithError("Failed to setup the 4F fragment", FourFUIInterface.FourFFinishReason.ERROR);
            }

            @Override
            public void onFourFFragmentReady() {
                Context context = getApplicationContext();
                AspectRatioSafeFrameLayout previewHolder = mFourFUI.getPreviewHolder();

                // Device support is checked before any camera is selected. An unsupported device
                // ends with an error result.
                if (!SupportDefinition.queryDeviceSupported()) {
                    finishActivityWithError("FourF is not supported on this device", FourFUIInterface.FourFFinishReason.ERROR);
                    return;
                }
                try {
                    // Camera selection failure is logged to analytics and reported with the
                    // exception message as the error text.
                    mCamera = SupportDefinition.selectCamera(context);
                } catch (FourFCameraException e) {
                    e.printStackTrace();
                    Analytics.send("4FF", "exception", e.getLocalizedMessage());
                    finishActivityWithError(e.getMessage(), FourFUIInterface.FourFFinishReason.ERROR);
                    return;
                }

                // host the camera preview in the fragment's preview holder
                mCamera.setPreviewHolder(previewHolder);
                FourFLoader loader = FourFLoader.getInstance();
                // A null loader instance is treated as the library not having been initialized.
                if (loader == null) {
                    finishActivityWithError("FourF library not initialized", FourFUIInterface.FourFFinishReason.ERROR);
                    return;
                }

                // check the licence status before starting a capture
                FourFIntegrationWrapper.InitResult initResult = loader.getFourFLicenseStatus();
                // Three success states continue to capture; any other licence status ends the
                // session with "Invalid Licence".
                switch (initResult) {
                    case SuccessAlreadyInitted:
                    case Success:
                    case SuccessWithGrace:
                        // FourFIntegration *should* accept these
                        break;
                    default:
                        finishActivityWithError("Invalid Licence", FourFUIInterface.FourFFinishReason.ERROR);
                        return;
                }

                // register the logger, camera and UI with the integration
                FourFIntegrationWrapper.registerPlatformLogger();
                // Registration happens before any of the capture calls below, so the integration
                // already has the camera and GUI when a flow starts.
                FourFIntegrationWrapper.registerCamera(mCamera);
                FourFIntegrationWrapper.registerGui(mFourFUI);

                // start the capture flow that matches the requested mode

                if (isEnrollment()) {
                    // For enroll, the client will wish to enroll, and store a 4F-specific template
                    mCallbacks = new FourFCallbacks(new EnrollmentSuccessCommand(),
                            new FailedCommand());

                    // Set up config
                    String config = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") +
                            ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() +
                            ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                            ", \"isEnroll\" : true , \"isAuth\" : false , \"isExport\" : false" +
                            ", \"features\": " + ExportConfig.getFeatureConfig() +
                            ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() +
                            " }";


                    Analytics.logString(Analytics.Verbosity.INFO, "4FF", "enrol", config);
                    // Enrollment passes isEnroll true and isExport false.
                    FourFIntegrationWrapper.enroll(config, mCallbacks);
                } else if (isExport()) {
                    // For export, the captured data is handed over without storing a template
                    mCallbacks = new FourFCallbacks(new ExportSuccessCommand(),
                            new FailedCommand());

                    // Set up config
                    String config = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") +
                            ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() +
                            ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                            ", \"isEnroll\" : false , \"isAuth\" : false , \"isExport\" : true" +
                            ", \"features\": " + ExportConfig.getFeatureConfig() +
                            ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() +
                            ", \"exportFormat\" : " + ExportConfig.getFormat().getCode() +
                            ", \"exportConfig\": " + ExportConfig.getConfig() +
                            " }";


                    Analytics.logString(Analytics.Verbosity.INFO, "4FF", "export", config);
                    // Export adds the export format code and the export config to the same base
                    // fields and calls doExport, so no template is stored.
                    FourFIntegrationWrapper.doExport(config, mCallbacks);
                } else if (isAuthentication()) {
                    // For authentication, the captured template is matched against the enrolled one
                    mCallbacks = new FourFCallbacks(new AuthenticationSuccessCommand(),
                            new FailedCommand());

                    // Set up config
                    String config = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") +
                            ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() +
                            ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                            ", \"isEnroll\" : false , \"isAuth\" : true , \"isExport\" : false" +
                            ", \"features\": " + ExportConfig.getFeatureConfig() +
                            ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() +
                            " }";


                    Analytics.logString(Analytics.Verbosity.INFO, "4FF", "auth", config);
                    // Authentication sets isAuth true; the captured template is matched in
                    // AuthenticationSuccessCommand.
                    FourFIntegrationWrapper.authenticate(config, mCallbacks);

                } else if (isEnrollExport()) {
                    // For enroll, the client will wish to enroll, and store a 4F-specific template
                    mCallbacks = new FourFCallbacks(new EnrollmentExportSuccessCommand(),
                            new FailedCommand());

                    // Set up config
                    String config = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") +
                            ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() +
                            ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                            ", \"isEnroll\" : true , \"isAuth\" : false , \"isExport\" : true" +
                            ", \"features\": " + ExportConfig.getFeatureConfig() +
                            ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() +
                            ", \"exportFormat\" : " + ExportConfig.getFormat().getCode() +
                            ", \"exportConfig\": " + ExportConfig.getConfig() +
                            " }";


                    Analytics.logString(Analytics.Verbosity.INFO, "4FF", "enrolexport", config);
                    // Enroll-export uses the enroll entry point; the config differs from plain
                    // enrollment only by isExport true and the two export fields.
                    FourFIntegrationWrapper.enroll(config, mCallbacks);
                } else {
                    // No known mode was requested, so there is no meaningful configuration.
                    // Return an error state.
                    finish(FourFUIInterface.FourFFinishReason.ERROR);
                }
            }
        });
        try {
            // A RuntimeException while showing the fragment dismisses the UI with ERROR; mFourFUI
            // is already set at this point.
            showFragment(fragmentUI);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            finish(FourFUIInterface.FourFFinishReason.ERROR);
        }
    }

    /**
     * Errors are returned with result code Integer.MIN_VALUE and the message under the ERRORMSG
     * extra. They are logged to analytics and then the UI is dismissed with the given reason.
     */
    private void finishActivityWithError(String errorMsg, FourFUIInterface.FourFFinishReason fourFFinishReason) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.drateria.sdk.ERRORMSG", errorMsg);
        setResult(Integer.MIN_VALUE, returnIntent);
        Analytics.send("4FF","error",errorMsg);
        finish(fourFFinishReason);
    }

    /**
     * Ending a session goes through the UI wrapper's dismiss with a reason rather than
     * Activity.finish().
     */
    public void finish(FourFUIInterface.FourFFinishReason finishReason) {
        mFourFUI.dismiss(finishReason);
    }


    /**
     * Handles a successful enrollment. The data is the byte[][] from the integration. Only element
     * 0 is persisted as the template, while DataHolder receives every element; for example, raw
     * {t, a, b} stores {t} and publishes {t, a, b}. An IOException from storing ends the session
     * with an error result.
     */
    public class EnrollmentSuccessCommand implements FourFCallbacks.Command {

        @Override
        public void execute(final Object data) {
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // For enroll, the client will wish to enroll, and store a 4F-specific template
                    mStorage = openTemplateStore();
                    try {
                        // An empty array here would throw ArrayIndexOutOfBoundsException, which
                        // the IOException handler does not catch.
                        byte[][] raw_results = (byte[][]) data;
                        byte[][] result = new byte[][]{
                                raw_results[0] // main result
                        };
                        mStorage.store(result);
                        // keep entire measurments in the DataHolder
                        DataHolder dataHolder = DataHolder.getInstance();
                        dataHolder.setDataForBiometricUID("4F", raw_results);
                        setResult(RESULT_OK);
                        Analytics.send("4FF","enrol","SUCCESS");
                        finish(FourFUIInterface.FourFFinishReason.SUCCESS_ENROLL);
                    } catch(IOException exc){
                        Analytics.send("4FF","exception",exc.getLocalizedMessage());
                        exc.printStackTrace();
                        finishActivityWithError(exc.getMessage(), FourFUIInterface.FourFFinishReason.ERROR);
                    }
                }
            };
            mMainHandler.post(myRunnable);
        }
    }

    /**
     * Handles a successful export. Nothing is written to the template store; the whole result
     * array is published in DataHolder under "4F" and the UI is dismissed with SUCCESS_EXPORT.
     */
    public class ExportSuccessCommand implements FourFCallbacks.Command {

        @Override
        public void execute(final Object data) {
            Runnable myRunnable = new Runnable() {
                public void run() {
                    byte[][] raw_results = (byte[][]) data;
                    // keep entire measurments in the DataHolder
                    DataHolder dataHolder = DataHolder.getInstance();
                    dataHolder.setDataForBiometricUID("4F", raw_results);
                    setResult(RESULT_OK);
                    Analytics.send("4FF","export","SUCCESS");
                    finish(FourFUIInterface.FourFFinishReason.SUCCESS_EXPORT);
                }
            };
            mMainHandler.post(myRunnable);
        }
    }

    /**
     * Same steps as EnrollmentSuccessCommand, storing element 0 and publishing all of them. It
     * differs only in the analytics tag "enrolexport"; the finish reason is still SUCCESS_ENROLL.
     */
    public class EnrollmentExportSuccessCommand implements FourFCallbacks.Command {

        @Override
        public void execute(final Object data) {
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // For enroll, the client will wish to enroll, and store a 4F-specific template
                    mStorage = openTemplateStore();
                    try {
                        byte[][] raw_results = (byte[][]) data;
                        byte[][] result = new byte[][]{
                                raw_results[0] // main result
                        };
                        mStorage.store(result);
                        // keep entire measurments in the DataHolder
                        DataHolder dataHolder = DataHolder.getInstance();
                        dataHolder.setDataForBiometricUID("4F", raw_results);
                        setResult(RESULT_OK);
                        Analytics.send("4FF","enrolexport","SUCCESS");
                        finish(FourFUIInterface.FourFFinishReason.SUCCESS_ENROLL);
                    } catch(IOException exc){
                        Analytics.send("4FF","exception",exc.getLocalizedMessage());
                        exc.printStackTrace();
                        finishActivityWithError(exc.getMessage(), FourFUIInterface.FourFFinishReason.ERROR);
                    }
                }
            };
            mMainHandler.post(myRunnable);
        }
    };

    /**
     * Unlike the other commands, matching and setResult run on the thread that delivers the
     * callback. Only the final dismiss is posted to the main handler.
     */
    public class AuthenticationSuccessCommand implements FourFCallbacks.Command {

        @Override
        public void execute(final Object data) {
            try {
                byte[][] raw_vector = (byte[][]) data;

                byte[] authTemplate = raw_vector[0];
                BiometricsResult bioresult = new BiometricsResult("4F");
                // Only the first template of the capture is wrapped for matching, with a null
                // first argument.
                bioresult.addResult(null, authTemplate);
                final boolean authorized = matchAuthentication(bioresult);

                if (authorized) {
                    Bundle resultExtras = new Bundle();
                    Bundle requestExtras = getIntent().getExtras();

                    // A signature is produced only when the intent action is AUTHENTICATE and the
                    // request extras carry a signing metadata bundle. The transaction text is then
                    // signed with the key named by the UUID, using the given algorithm, and the
                    // signed bytes are returned in the result extras.
                    if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction())
                            && requestExtras != null && requestExtras.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {

                        Bundle signingMetadataBundle = requestExtras.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");

                        String signingUUID = signingMetadataBundle.getString("com.drateria.sdk.UUID");
                        String transactionText = signingMetadataBundle.getString("com.drateria.sdk.TRANSACTION_TEXT");
                        String signingAlgorithm = signingMetadataBundle.getString("com.drateria.sdk.ALGORITHM");

                        try {
                            // The text is turned into bytes with the platform default charset
                            // before signing.
                            byte[] signedTransactionText = TransactionSigningHelper.signData(signingUUID, transactionText.getBytes(), signingAlgorithm);
                            resultExtras.putByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signedTransactionText);
                            setResult(RESULT_OK, new Intent().putExtras(resultExtras));
                            Analytics.send("4FF", "auth", "SUCCESS");
                        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException
                                | InvalidKeyException | SignatureException | IOException | CertificateException e) {
                            // On any signing failure the result becomes Integer.MIN_VALUE, and
                            // plain Activity.finish() is called. The return also skips the posted
                            // dismiss below.
                            setResult(Integer.MIN_VALUE);
                            Analytics.send("4FF", "exception", e.getLocalizedMessage());
                            finish();
                            return;
                        }
                    } else {
                        setResult(RESULT_OK);
                        Analytics.send("4FF", "auth", "SUCCESS");
                    }
                } else {
                    // A non-matching template gives RESULT_FAILED, and the UI is later dismissed
                    // with FAIL_AUTHENTICATE.
                    setResult(IVeridiumSDK.RESULT_FAILED);
                    Analytics.send("4FF", "auth", "FAILED");
                }

                Runnable myRunnable = new Runnable() {
                    public void run() {
                        finish(authorized ? FourFUIInterface.FourFFinishReason.SUCCESS_AUTHENTICATE :
                                FourFUIInterface.FourFFinishReason.FAIL_AUTHENTICATE);
                    }
                };
                mMainHandler.post(myRunnable);
            } catch (IOException e){
                setResult(Integer.MIN_VALUE);
                Analytics.send("4FF","exception",e.getLocalizedMessage());
                e.printStackTrace();
                mMainHandler.post(new Runnable() {
                    public void run() {
                        finish(FourFUIInterface.FourFFinishReason.ERROR);
                    }
                });
            }
        }
    }


    /**
     * An SDK-level matcher, when present, decides alone. Otherwise the first captured template is
     * compared with the first stored template. On a match, a non-empty updatedGallery replaces the
     * stored template and is published; otherwise the stored templates are published unchanged.
     * DataHolder is not touched on a mismatch.
     */
    protected boolean matchAuthentication(BiometricsResult<?> biometricAuthResult) throws IOException {
        // delegate matching to the SDK's biometric matcher when one is set
        if (mBiometricSDK.getBiometricMatcher() != null) {
            return mBiometricSDK.getBiometricMatcher().matchBiometrics(biometricAuthResult);
        }

        byte[][] templatesToMatch = biometricAuthResult.getOutputs();
        byte[] authTemplate = templatesToMatch[0];

        mStorage = openTemplateStore();
        // Restoring requires a template saved earlier by enrollment, since element 0 is read
        // directly.
        byte[][] storedTemplates = mStorage.restore();
        byte[] enrolledTemplate = storedTemplates[0];


        FourFIntegrationWrapper.BioMatchRes result = FourFIntegrationWrapper.bioMatch(authTemplate, enrolledTemplate);
        if (result.authorized) {
            if (result.updatedGallery.length > 0) {
                // The updated template is padded to three entries with two empty arrays. For
                // example, a 500-byte gallery gives {500 bytes, {}, {}}, but only the first entry
                // is written back to the store.
                byte[][] adapted_result = new byte[][]{result.updatedGallery, new byte[]{}, new byte[]{}};

                // store the updated template in the biometric template store at fixed location.
                mStorage.store(new byte[][]{adapted_result[0]});
                // send the updated biometric template to the customer app too.
                DataHolder dataHolder = DataHolder.getInstance();
                dataHolder.setDataForBiometricUID("4F", adapted_result);
            } else {
                // send a copy of what's stored over to the customer app.
                DataHolder dataHolder = DataHolder.getInstance();
                dataHolder.setDataForBiometricUID("4F", storedTemplates);
            }
        }
        return result.authorized;
    }

    /**
     * Converts the failure reason into a result code and finish reason. CANCEL gives
     * RESULT_CANCELED; MISMATCH gives RESULT_FAILED with FAIL_ENROLL; LIVENESS gives
     * Integer.MIN_VALUE with FAIL_LIVENESS; TIMEOUT gives RESULT_FAILED with TIMEOUT; BAD_CONFIG
     * and EXCEPTION give Integer.MIN_VALUE with ERROR.
     */
    public class FailedCommand implements com.drateria.sdk.fourf.FourFCallbacks.Command {
        @Override
        public void execute(Object data) {
            Runnable myRunnable = new Runnable() {
                public void run() {
                    ResponseCallbacks.FailureCallbackReason reason =
                            (ResponseCallbacks.FailureCallbackReason) data;
                    Intent return_intent = new Intent();
                    // The reason's name is always attached. A readable message is added only for
                    // MISMATCH, LIVENESS, BAD_CONFIG and EXCEPTION.
                    return_intent.putExtra("com.drateria.sdk.REASON", reason.toString());
                    Analytics.send("4FF","sequence",reason.toString());
                    switch (reason) {
                        case CANCEL:
                            setResult(RESULT_CANCELED, return_intent);
                            finish(FourFUIInterface.FourFFinishReason.CANCEL);
                            break;
                        case MISMATCH:
                            return_intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(IVeridiumSDK.RESULT_FAILED, return_intent);
                            finish(FourFUIInterface.FourFFinishReason.FAIL_ENROLL);
                            break;
                        case LIVENESS:
                            return_intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(Integer.MIN_VALUE, return_intent);
                            finish(FourFUIInterface.FourFFinishReason.FAIL_LIVENESS);
                            break;
                        case TIMEOUT:
                            setResult(IVeridiumSDK.RESULT_FAILED, return_intent);
                            finish(FourFUIInterface.FourFFinishReason.TIMEOUT);
                            break;
                        case BAD_CONFIG:
                        case EXCEPTION:
                            return_intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(Integer.MIN_VALUE, return_intent);
                            finish(FourFUIInterface.FourFFinishReason.ERROR);
                            break;
                    }
                }
            };
            mMainHandler.post(myRunnable);
        }
    };

    @Override
    public void onBackPressed() {
        // Back does not call the default handling here. It only asks the integration to cancel.
        FourFUIIntegrationWrapper.requestCancel();
    }

    @Override
    public void onPause() {
        // The cancel is requested before the superclass pause handling runs.
        FourFUIIntegrationWrapper.requestCancel();
        super.onPause();
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the user must pick a hand option
     * or press cancel. Cancel uses Activity.finish(), because the UI wrapper that finish(reason)
     * needs does not exist yet.
     */
    protected void showEnrollmentHandSection(final Runnable handler) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.drateria_fourf_dialog_content_hand_selector)
                .setNegativeButton(R.string.drateria_fourf_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).setCancelable(false).show();

        // The views are looked up after show(), since the custom content view is inflated only
        // then. Each choice sets the fingers to capture before running the handler, so the config
        // built later sees it.
        dialog.findViewById(R.id.rl_leftHandOnly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.FOUR_F_LEFT_ENFORCED);
                handler.run();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.rl_rightHandOnly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.FOUR_F_RIGHT_ENFORCED);
                handler.run();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.rl_bothHands).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.EIGHT_F);
                handler.run();
                dialog.dismiss();
            }
        });
    }
}
