/*
 * Sets up process-wide SDK state and hands out SDK instances built from it. init runs every module
 * initializer synchronously and then validates the license. initAsync sets up the license enforcer
 * and loads licenses asynchronously, then validates the "SDK" entry. On success it swaps in a
 * model factory that always reports that license and initializes each module with its own license,
 * reporting through the callback. getSingleton and getMultiton lazily build VeridiumSDKImpl
 * objects from the stored factory, so one of the init methods must have set it first; otherwise
 * sModelFactory is null and the call throws NullPointerException.
 */
package com.drateria.sdk;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.core.Callback;
import com.drateria.sdk.defaultdata.SecureKVStore;
import com.drateria.sdk.licensing.ILicensingListener;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.IConfiguration;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.exception.SDKInitializationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton access to VeridiumSDK
 */
public class VeridiumSDK {
    private static final String LOG_TAG = VeridiumSDK.class.getName();

    /**
     * Holds one instance per trimmed, non-empty tag. The synchronized map makes each single call
     * atomic, while getMultiton's check-then-put is also guarded by the class lock.
     */
    private final static Map<String, IVeridiumSDK> instancesMap = Collections.synchronizedMap(new HashMap<String, IVeridiumSDK>());

    /**
     * Volatile so that the double-checked locking in getSingleton publishes a fully constructed
     * instance to other threads.
     */
    private static volatile IVeridiumSDK singletonInstance;
    /**
     * Used for every instance getSingleton and getMultiton create. init sets it directly, while
     * initAsync sets it only after the SDK license has validated.
     */
    private static IVeridiumSDKModelFactory sModelFactory;
    private static LicensingManager sLicensingManager;

    /**
     * Holds the result of the last validateLicence call that received a non-blank license; until
     * then it stays NOT_VERIFIED.
     */
    private static volatile LicenseStatus licenseStatus = LicenseStatus.NOT_VERIFIED;

    /**
     * Modules are initialized first and the license is checked afterwards. The resulting status is
     * not inspected here, so callers read it through getLicenceStatus.
     */
    public static void init(Context appContext, IVeridiumSDKModelFactory modelFactory, IVeridiumSDKModuleInitializer... initializers) throws SDKInitializationException {
        if (appContext == null) {
            throw new IllegalArgumentException("appContext is null");
        }
        if (modelFactory == null) {
            throw new IllegalArgumentException("model factory is null");
        }
        VeridiumSDK.sModelFactory = modelFactory;
        VeridiumSDK.sLicensingManager = LicensingManager.getInstance(appContext);

        long totalInitTime = System.nanoTime();
        if (initializers != null) {
            for (IVeridiumSDKModuleInitializer initializer : initializers) {
                try {
                    long start = System.nanoTime();

                    initializer.initializeModule(appContext);

                    // Integer division from nanoseconds to milliseconds, so 2,500,000 ns is logged
                    // as 2ms.
                    long elapsedTimeInMs = (System.nanoTime() - start) / (1000 * 1000);
                    Log.d(LOG_TAG, "Initialized " + initializer.toString() + " in " + elapsedTimeInMs + "ms");
                } catch (Throwable e) {
                    // The first throwing initializer stops the loop, so the later ones never run
                    // and the license check is skipped.
                    throw new SDKInitializationException(e);
                }
            }
        }

        // A null or blank license from this model leaves licenseStatus unchanged.
        IVeridiumSDKModel sdkModel = modelFactory.createModel("license_check");
        String sdkLicense = sdkModel.getLicense();
        validateLicence(appContext, sdkLicense);

        long elapsedTime = (System.nanoTime() - totalInitTime) / (1000 * 1000);
        Log.d(LOG_TAG, "Total SDK initializeModule time: " + elapsedTime + "ms");
    }

    /**
     * Bad arguments throw synchronously; every other outcome, including a failure to initialize
     * the license enforcer, is reported only through the callback.
     */
    public static void initAsync(final Context appContext, final IVeridiumSDKModelFactory modelFactory,
                                 final IVeridiumSDKInitializerCallback callback,
                                 final IVeridiumSDKModuleInitializer... initializers) {
        if (appContext == null) {
            throw new IllegalArgumentException("appContext must not be null");
        }
        if (modelFactory == null) {
            throw new IllegalArgumentException("modelFactory must not be null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        sLicensingManager = LicensingManager.getInstance(appContext);
        IVeridiumSDKModel sdkModel = modelFactory.createModel("license-enforcer");
        // The secure store shares the "license-enforcer" name with the model tag and is handed to
        // the enforcer together with the certificate.
        IKVStore licensingStore = new SecureKVStore(appContext, "license-enforcer");
        String base64Certificate = sdkModel.getLicense();
        // Attempting LicenseEnforcer initialization
        try {
            VeridiumSDK.sLicensingManager.initializeLicenseEnforcer(licensingStore, base64Certificate);
        } catch (SDKInitializationException e) {
            // License enforcer failed init
            callback.onInitFailed(e);
            return;
        }

        VeridiumSDK.sLicensingManager.loadLicenses().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> licenses) {
                // Without an "SDK" entry no module is initialized and the model factory is not
                // replaced.
                if (!licenses.containsKey("SDK")) {
                    callback.onInitFailed(new SDKInitializationException("SDK license not found!"));
                    return;
                }

                try {
                    String sdkLicense = licenses.get("SDK");
                    // A null or blank value skips validation, so the status keeps its earlier
                    // value; if that is still NOT_VERIFIED, it falls into the failure branch
                    // below.
                    validateLicence(appContext, sdkLicense);
                    if (licenseStatus == LicenseStatus.SUCCESS_WITH_GRACE) {
                        Log.i(LOG_TAG, "VeridiumSDK Init with grace period");
                    } else if (licenseStatus == LicenseStatus.SUCCESS || licenseStatus == LicenseStatus.ALREADY_INITIALIZED) {
                        Log.d(LOG_TAG, "VeridiumSDK Successful init");
                    } else {
                        callback.onInitFailed(new SDKInitializationException("VeridiumSDK failed to init. Code:" + licenseStatus.getCode()));
                        return;
                    }

                    // Re-assigning ModelFactory with a License enforced one
                    VeridiumSDK.sModelFactory = createLicenseEnforcerModelFactory(modelFactory, sdkLicense);

                    // Performing the actual initialization
                    if (initializers != null) {
                        // Initializers run in array order. One whose id, after remapping, is a key
                        // in the loaded licenses receives that license through setLicense before
                        // initializeModule.
                        for (IVeridiumSDKModuleInitializer initializer : initializers) {
                            // The biometric id is used as the license id
                            String biometricId = initializer.getId();
                            //the face module has id "4E" as a biometric but "4F" as a license
                            if ("4E".equals(biometricId)) {
                                biometricId = "4F";
                            }
                            if (biometricId != null && licenses.containsKey(biometricId)) {
                                initializer.setLicense(licenses.get(biometricId));
                                initializer.initializeModule(appContext);
                            } else {
                                // A null id or an id with no license entry still initializes the
                                // module, just without setLicense.
                                initializer.initializeModule(appContext);
                            }
                        }
                    }
                    callback.onInitSuccessful();
                } catch (Exception e) {
                    //break the initialization
                    if (e instanceof SDKInitializationException) {
                        // An exception from any initializer ends the loop, so onInitSuccessful is
                        // not called and the remaining modules stay uninitialized, although the
                        // factory has already been replaced.
                        callback.onInitFailed((SDKInitializationException) e);
                    } else {
                        callback.onInitFailed(new SDKInitializationException(e));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Whatever the failure, the callback always receives an
                // SDKInitializationException, either the original or a wrapper around it.
                if (t instanceof SDKInitializationException) {
                    callback.onInitFailed((SDKInitializationException) t);
                } else {
                    callback.onInitFailed(new SDKInitializationException(t));
                }
            }
        });

    }

    /**
     * Returns without touching licenseStatus for a null or whitespace-only license. Otherwise the
     * wrapper's exit code is resolved to a status; the listener only logs.
     */
    private static void validateLicence(Context appContext, String license) {
        if (license == null || "".equals(license.trim())) {
            return;
        } else {
            int exitCode = LicensingWrapper.validateLicence(appContext, license, new ILicensingListener() {
                @Override
                public void onSuccess(String storedLicenseData) {
                    Log.d(LOG_TAG, "Received license validation data=" + storedLicenseData);
                }
            });
            licenseStatus = LicenseStatus.resolve(exitCode);
        }
    }

    /**
     * Reports whichever validation ran last, from either init or initAsync.
     */
    public static LicenseStatus getLicenceStatus() {
        return licenseStatus;
    }

    /**
     * Get aggregate SDK instance
     *
     * @return - aggregate SDK singleton instance
     * @throws LicenseException
     */
    public static IVeridiumSDK getSingleton() throws LicenseException {
        // Double-checked locking: the unlocked read avoids locking once the instance exists, and
        // the second check stops two racing threads from both constructing one.
        if (singletonInstance == null) {
            synchronized (VeridiumSDK.class) {
                if (singletonInstance == null) {
                    // The singleton's model has a null tag. If the constructor throws
                    // LicenseException, no assignment happens and the next call tries again.
                    singletonInstance = new VeridiumSDKImpl(sModelFactory.createModel(null));
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Get aggregate SDK instance by tag
     * 
     * @param uniqueIdentifier
     *            - tag UID
     * @return - aggregate SDK multiton instance
     * @throws LicenseException
     */
    public static IVeridiumSDK getMultiton(String uniqueIdentifier) throws LicenseException {
        // Null tags, and tags that are blank after trimming (for example "  "), resolve to the
        // singleton rather than to a map entry.
        if (uniqueIdentifier == null) {
            return getSingleton();
        }

        // Trimming makes " a " and "a" share one instance.
        uniqueIdentifier = uniqueIdentifier.trim();
        if ("".equals(uniqueIdentifier)) {
            return getSingleton();
        }

        // Check, lock, then recheck, so concurrent first calls with the same tag construct only
        // one instance.
        if (!instancesMap.containsKey(uniqueIdentifier)) {
            synchronized (VeridiumSDK.class) {
                if (!instancesMap.containsKey(uniqueIdentifier)) {
                    instancesMap.put(uniqueIdentifier, new VeridiumSDKImpl(sModelFactory.createModel(uniqueIdentifier)));
                }
            }
        }
        return instancesMap.get(uniqueIdentifier);
    }


    /**
     * Wraps each model from the original factory, keeping its tag, context, store factory and
     * configuration but fixing getLicense to the loaded SDK license. Instances built later
     * therefore validate that license instead of the one the application's model reports.
     */
    private static IVeridiumSDKModelFactory createLicenseEnforcerModelFactory(final IVeridiumSDKModelFactory originalFactory, final String sdkLicense) {
        IVeridiumSDKModelFactory licenseEnforcedFactory = new IVeridiumSDKModelFactory() {
            @Override
            public IVeridiumSDKModel createModel(String uidTag) {
                final IVeridiumSDKModel originalModel = originalFactory.createModel(uidTag);
                return new BaseVeridiumSDKModel(originalModel.getTag(), originalModel.getContext(), originalModel.getStoreFactory()) {
                    @Override
                    public String getLicense() {
                        return sdkLicense;
                    }

                    @Override
                    public IConfiguration getConfiguration() {
                        return originalModel.getConfiguration();
                    }
                };
            }
        };
        return licenseEnforcedFactory;
    }

}
