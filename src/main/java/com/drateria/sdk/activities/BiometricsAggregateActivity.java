package com.drateria.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the provisioned biometric components one after another, each via startActivityForResult,
 * and gathers their results into a single result for the caller.
 */
public class BiometricsAggregateActivity extends Activity {

    private static final String LOG_TAG = BiometricsAggregateActivity.class.getName();

    private static final String KEY_SAVED_STATE_LAST_REQUEST_CODE = "com.drateria.sdk.LAST_REQUEST_CODE";
    private static final String KEY_SAVED_STATE_CURRENT_COMPONENT = "com.drateria.sdk.CURRENT_COMPONENT";
    private static final String KEY_SAVED_STATE_CURRENT_RESULTS = "com.drateria.sdk.CURRENT_RESULTS";
    private static final String KEY_SAVED_STATE_AUTHENTICATION_RESULTS = "com.drateria.sdk.AUTHENTICATION_RESULTS";

    private MetaBiometricComponent[] components;
    private int lastRequestCode = 0;
    /**
     * Index into components of the step now running; it only grows, and a step whose index is past
     * the end means the chain is finished.
     */
    private int currentComponent = 0;
    private String mRequestedAction = null;

    /* aggregated results for all biometrics */
    private HashMap<String, byte[][]> results = new HashMap<>();

    private static HashMap<String, byte[][]> currentResults = new HashMap<>();
    private Bundle mAuthenticationData;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent called");
        super.onNewIntent(intent);
        // An ABORT delivered to the running instance ends the chain as cancelled and passes the
        // abort intent on as the result data.
        if ("com.drateria.sdk.ABORT".equals(intent.getAction())) {
            done(RESULT_CANCELED, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult called with result code: " + resultCode);

        // Only the result of the most recent launch is accepted; lastRequestCode is saved and
        // restored so this still holds after the activity is recreated.
        if (requestCode != lastRequestCode) {
            throw new IllegalStateException("Request code mismatch.");
        }

        MetaBiometricComponent currentMetaComponent = components[currentComponent];
        // A cancelled optional enrollment counts as a pass for moving on, but its dependents are
        // disabled so launchNextBiometric skips them.
        boolean wasOptionalComponentSkipped = wasOptionalBiometricEnrollmentSkipped(resultCode, currentMetaComponent);

        if (Activity.RESULT_OK == resultCode || wasOptionalComponentSkipped) {
            if (wasOptionalComponentSkipped) {
                disableDependentComponents(currentMetaComponent, components);
            } else {
                // The operation is reported only for a real RESULT_OK, never for a skipped
                // optional step.
                LicensingManager.getInstance(this).reportOperation(mRequestedAction, currentMetaComponent.getUID());
                // if we have any currentResults, add them on top of the results we already have
                if (currentResults.size() > 0) {
                    // move currentResults to plain results hashmap
                    for (Map.Entry<String, byte[][]> resultEntry : currentResults.entrySet()) {

                        String key = resultEntry.getKey();
                        byte[][] value = resultEntry.getValue();
                        if (results.containsKey(key)) {
                            byte[][] existingValue = results.get(key);

                            // merge two byte[][] arrays to a single
                            int mergedArraySize = existingValue.length + value.length;
                            byte[][] mergedArray = new byte[mergedArraySize][];
                            value = (byte[][]) ArrayHelper.merge(existingValue, value, mergedArray);
                        }
                        results.put(key, value);
                    }

                    // clear hash for re-use
                    currentResults.clear();
                }
            }

            // Must advance before launchNextBiometric, which launches
            // components[currentComponent].
            currentComponent++;

            // We got authentication data from the SDK now collect it
            if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)
                    && data != null && data.getExtras() != null) {
                // Authentication extras are keyed by component UID, so each component keeps its
                // own entry.
                mAuthenticationData.putBundle(currentMetaComponent.getUID(), data.getExtras());
            }

            // False means no enabled component remains, so the last component's data becomes the
            // chain's result.
            if (!launchNextBiometric()) {
                // received RESULT_OK from last process, we can return all data to initial caller
                done(RESULT_OK, data);
            }
        } else {

            // We got authentication data even if the chain was aborted or failed now collect it
            if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)
                    && data != null && data.getExtras() != null) {
                // Authentication data is kept even when a step fails or is cancelled, so the
                // caller still receives it.
                mAuthenticationData.putBundle(currentMetaComponent.getUID(), data.getExtras());
            }

            // abort on any non-ok response
            done(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop called");
        super.onStop();
    }

    /**
     * Gets called once there are no further steps (biometric components) to be run,
     * when biometric application returns some kind of an error or manually aborted the process
     *
     * @param resultCode  result code with which this activity should terminate
     * @param resultedIntent data intent passed on result from previous activity
     */
    private void done(int resultCode, Intent resultedIntent) {
        Log.d(LOG_TAG, "done called with result: " + resultCode);

        // Get a handle on the originator intent given to us

        Intent originatorIntent = getIntent();
        Bundle originatorExtras = originatorIntent.getExtras();

        Bundle resultingBundle;    // Create a bundle with all the results (and possibly authentication data) as extras


        if (resultedIntent != null && resultedIntent.getExtras() != null) {
            // Extras from the last component form the base; keys added below override any with the
            // same name.
            resultingBundle = new Bundle(resultedIntent.getExtras());     // Take the extras from the result intent
        } else {
            resultingBundle = new Bundle();
            Log.d(LOG_TAG, "Resulting intent data is null!!!");
        }

        if (originatorExtras != null) {
            resultingBundle.putBundle("com.drateria.sdk.REQUESTEXTRAS", originatorExtras);

        }

        // We got authentication data from the chain add it to the extras as well
        if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
            resultingBundle.putBundle("com.drateria.sdk.AUTHENTICATION_DATA", mAuthenticationData);
        }

        // Then also always include the regular results data
        resultingBundle.putSerializable("com.drateria.sdk.RESULTDATA", this.results);

        // Include it as a normal extras to the intent the originator gave us.
        Intent resultsHolderIntent = new Intent(originatorIntent);
        resultsHolderIntent.putExtras(resultingBundle);

        setResult(resultCode, resultsHolderIntent);

        finish();
    }

    private boolean wasOptionalBiometricEnrollmentSkipped(int resultCode, MetaBiometricComponent component) {
        // A skip is recognised only during ENROLL, only on RESULT_CANCELED and only for an
        // optional component.
        return isEnrollment() && Activity.RESULT_CANCELED == resultCode && component.isOptional();
    }

    private boolean isEnrollment() {
        return "com.drateria.sdk.ENROLL".equals(mRequestedAction);
    }

    private boolean launchNextBiometric() {
        // Recurses until an enabled component yields a launch intent or the index passes the end;
        // a null components array ends the chain at once.
        if (components != null && currentComponent < components.length) {
            MetaBiometricComponent component = components[currentComponent];

            if (component.isEnabled()) {
                Intent intent;
                if ("com.drateria.sdk.ENROLL".equals(mRequestedAction)) {
                    intent = component.createIntent("com.drateria.sdk.ENROLL");
                } else if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
                    intent = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.EXPORT".equals(mRequestedAction)) {
                    intent = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.ENROLL_EXPORT".equals(mRequestedAction)) {
                    intent = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.AUTHENTICATE_EXPORT".equals(mRequestedAction)) {
                    intent = component.createIntent(mRequestedAction);
                } else {
                    // Any other action stops the chain with an exception instead of launching
                    // anything.
                    throw new IllegalStateException("Unsupported action: " + mRequestedAction);
                }

                if (intent != null) {
                    int requestId = nextRequestCode();
                    // Propagate the instance id given by the original caller to the biometrics component activity
                    String instanceUID = getIntent().getStringExtra("com.drateria.sdk.INSTANCEUID");
                    intent.putExtra("com.drateria.sdk.INSTANCEUID", instanceUID);

                    // Add the component's UID to the intent.
                    intent.putExtra("uid", component.getUID());

                    // Pass on the transaction signing metadata meant for this component, if any
                    Bundle txSingingMetadata = getIntent().getBundleExtra("com.drateria.sdk.TX_SIGNING_METADATA");
                    if (txSingingMetadata != null) {
                        // The transaction-signing bundle is keyed by component UID, so each
                        // component gets only its own part.
                        Bundle authenticatorTxSigningMetadata = txSingingMetadata.getBundle(component.getUID());
                        if (authenticatorTxSigningMetadata != null) {
                            intent.putExtra("com.drateria.sdk.TX_SIGNING_METADATA", authenticatorTxSigningMetadata);
                        }
                    }

                    startActivityForResult(intent, requestId);
                    return true;
                }
            } else {
                Log.w(LOG_TAG, "Skipping disabled component: " + component);
            }

            // Reached for a disabled component or a null intent; both advance to the next step.
            Log.v(LOG_TAG, "Really skipping component: " + component);
            currentComponent++;
            return launchNextBiometric();
        }
        return false;
    }

    private int nextRequestCode() {
        // Pre-increment makes the first request code 1.
        return ++lastRequestCode;
    }

    private void disableDependentComponents(MetaBiometricComponent component, MetaBiometricComponent[] components) {
        for (int i = 0; i < components.length; i++) {
            // Disable "components[i]" if it depends on "component"
            if (component.getUID().equals(components[i].getDependency())) {
                components[i].setEnabled(false);
            }
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SAVED_STATE_LAST_REQUEST_CODE, lastRequestCode);
        outState.putInt(KEY_SAVED_STATE_CURRENT_COMPONENT, currentComponent);
        // Nothing is stored when empty, so a restore keeps the fresh empty map.
        if (results.size() > 0)
            outState.putSerializable(KEY_SAVED_STATE_CURRENT_RESULTS, results);
        if (mAuthenticationData != null) {
            outState.putBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS, mAuthenticationData);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate called");


        mRequestedAction = getIntent().getAction();

        // Read original extra info out from the intent and keep those

        Intent interaction = getIntent();

        if (savedInstanceState != null) {
            // A default of -1 is used only if the key is absent.
            lastRequestCode = savedInstanceState.getInt(KEY_SAVED_STATE_LAST_REQUEST_CODE, -1);
            currentComponent = savedInstanceState.getInt(KEY_SAVED_STATE_CURRENT_COMPONENT, -1);
            Object savedResults = savedInstanceState.getSerializable(KEY_SAVED_STATE_CURRENT_RESULTS);
            if (savedResults != null) {
                results = (HashMap<String, byte[][]>) savedResults;
            }
            mAuthenticationData = savedInstanceState.getBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS);
        } else {
            mAuthenticationData = new Bundle();
        }
        if ("com.drateria.sdk.ABORT".equals(interaction.getAction())) {
            Log.i(LOG_TAG, "The previous biometrics process has already been completed, calling abort with no biometric process running will return IVeridiumSDK.RESULT_BIOMETRIC_PROCESS_ALREADY_COMPLETED");
            // An ABORT that starts this activity fresh has no chain to stop, so it finishes with
            // Integer.MAX_VALUE before any components are loaded.
            done(Integer.MAX_VALUE, interaction);
            // done() already finishes the activity
            return;
        }

        try {
            VeridiumSDKImpl veridiumSDK = (VeridiumSDKImpl) VeridiumSDK.getMultiton(interaction.getStringExtra("com.drateria.sdk.INSTANCEUID"));
            String[] biometricIds = interaction.getStringArrayExtra("com.drateria.sdk.BIOMETRICIDS");
            // AUTHENTICATE_EXPORT is also treated as authentication when building the provision
            // list.
            boolean isAuthentication = "com.drateria.sdk.AUTHENTICATE".equals(interaction.getAction())
                    || "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(interaction.getAction());
            components = veridiumSDK.getProvisionList(biometricIds, isAuthentication);

            // After recreation the running component's result arrives through onActivityResult, so
            // the chain is not restarted.
            if (savedInstanceState == null) {
                kickOff();
            }

        } catch (LicenseException e) {
            Log.e(LOG_TAG, "License error", e);
        } catch (SDKInitializationException e) {
            Log.e(LOG_TAG, "Initialization error", e);
        }

    }


    /**
     * With no enabled component to run, the activity finishes with RESULT_OK and no data.
     */
    private void kickOff() {
        if (!launchNextBiometric()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


}
