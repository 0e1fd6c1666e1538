/*
 * Keeps this device's signed licenses in step with a remote licensing service, using a local store
 * that holds a client certificate, one SDK license and named biometric licenses with usage
 * counters. loadLicenses picks one of three requests: device registration when no certificate is
 * stored, a usage report when any biometric license is past its reporting point, or otherwise a
 * plain refresh. Each request comes back as a deferred Call that can run inline or be enqueued,
 * and its successful paths end in storeLicense. storeLicense validates every signed string,
 * rewrites storage and returns a map of license name to signed license. reportOperation bumps
 * counters between loads and may start a background report.
 */
package com.drateria.sdk.internal.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpCallback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.domain.model.License;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.help.BytesHelper;
import com.drateria.sdk.util.VeridiumCSRUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicensingRepository {

    private static final String TAG = LicensingRepository.class.getSimpleName();
    @NonNull private final Context mContext;
    private final Gson mGson;
    @NonNull private final LicensingServiceApi mLicensingServiceApi;
    /**
     * Sent in the enrollment request, hashed into the registration challenge, and passed as the
     * license key to both the refresh and report calls.
     */
    @NonNull private final String mParentLicenseId;
    /**
     * The only state the methods share: every path reads it, and most paths rewrite it.
     */
    @NonNull private final LicensingStorage mLicensingStorage;

    public LicensingRepository(@NonNull Context context,
                               Gson gson,
                               @NonNull String parentLicenseId,
                               @NonNull LicensingServiceApi licensingServiceApi,
                               @NonNull LicensingStorage licensingStorage) {
        mContext = context;
        mGson = gson;
        mParentLicenseId = parentLicenseId;
        mLicensingServiceApi = licensingServiceApi;
        mLicensingStorage = licensingStorage;
    }

    /**
     * The branch, and for registration and reporting the request body too, is fixed when this
     * method runs, not when the returned Call is executed or enqueued. Counters changed in between
     * are therefore not in that report.
     */
    public Call<Map<String, String>> loadLicenses() {
        if (!isDeviceRegistered()) {
            Log.d(TAG, "Device is not register. Attempting to register device...");
            return registerDevice();
        }

        // Taken once, so the overdue check and the report built from it see the same entries.
        Map<String, BiometricLicense> biometricLicenses = new HashMap<>(mLicensingStorage.getBiometricLicenses());

        if (isReportingRequired(biometricLicenses)) {
            Log.d(TAG, "Reporting is required. Attempting to report license usage...");
            return reportLicense(biometricLicenses);
        } else {
            Log.d(TAG, "Attempting to refresh licenses...");
            return getLicenses();
        }
    }

    /**
     * Returns false only when no biometric license is stored under licenseName. Otherwise it
     * returns true, even for an action type that matches none of the known strings, and whatever
     * the triggered report later does. In that unmatched case the counters are unchanged but the
     * license is still written back.
     */
    public boolean reportOperation(@NonNull String actionType, @NonNull String licenseName) {
        Map<String, BiometricLicense> biometricLicenses = new HashMap<>(mLicensingStorage.getBiometricLicenses());
        if (!biometricLicenses.containsKey(licenseName)) {
            Log.w(TAG, "License not available for reporting");
            return false;
        }
        BiometricLicense updatedLicense = biometricLicenses.get(licenseName);
        long exportCount = updatedLicense.exportCount;
        long enrollCount = updatedLicense.enrollCount;
        long matchCount = updatedLicense.matchCount;
        // Each of the three export variants adds one export and nothing else. For example, a
        // combined enroll-and-export on counts enroll 2, match 5, export 0 gives enroll 2, match
        // 5, export 1.
        if ("com.drateria.sdk.EXPORT".equals(actionType) || "com.drateria.sdk.ENROLL_EXPORT".equals(actionType) || "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(actionType)) {
            exportCount++;
        } else if ("com.drateria.sdk.ENROLL".equals(actionType)) {
            enrollCount++;
        } else if ("com.drateria.sdk.AUTHENTICATE".equals(actionType)) {
            matchCount++;
        }
        // A new object is stored rather than the old one being changed. It is keyed by the stored
        // license's own name, which replaces the entry found under licenseName only when the two
        // are equal.
        biometricLicenses.put(updatedLicense.name, new BiometricLicense(updatedLicense.name,
                updatedLicense.signedLicense,
                updatedLicense.reportingThreshold,
                enrollCount,
                matchCount,
                exportCount,
                updatedLicense.lastReportTimestamp));
        // Saved before any report is attempted, so the increment is kept even if reporting fails.
        mLicensingStorage.putBiometricLicenses(biometricLicenses);
        // Checks every stored license, not just this one, so one overdue license causes the
        // counters of all of them to be sent.
        if (isReportingRequired(biometricLicenses)) {
            // Runs in the background and its result is only logged. On success, storeLicense
            // resets the counters in storage because it is called with shouldClearReport true.
            reportLicense(biometricLicenses).enqueue(new Callback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> value) {
                    Log.d(TAG, "License usage reporting was successful");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "License usage reporting failed", t);
                }
            });
        }
        return true;
    }

    /**
     * Expects a base64 PKCS12 bundle with no line wrapping. The bundle is opened with the app
     * package name as its password, and the same password is handed to the service client.
     * Registration calls this right after building and storing the bundle.
     */
    public void setupServiceClientCertificate(String deviceCertificate)
            throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        KeyStore deviceCertificateKs = KeyStore.getInstance("PKCS12");

        InputStream deviceCertificateInputStream = new Base64InputStream(new ByteArrayInputStream(deviceCertificate.getBytes()), Base64.NO_WRAP);
        deviceCertificateKs.load(deviceCertificateInputStream, mContext.getPackageName().toCharArray());
        mLicensingServiceApi.setCertificate(deviceCertificateKs, mContext.getPackageName().toCharArray());
    }

    private Call<Map<String, String>> registerDevice() {
        // Taken from the application context so the same package name feeds the challenge, the CSR
        // and the request.
        String applicationId = mContext.getApplicationContext().getPackageName();
        String deviceId = getDeviceId();
        String challenge;
        try {
            // The challenge is the hex SHA-256 of application id, parent license id and device id
            // joined in that order. These are the same three values sent alongside it in the
            // request.
            challenge = BytesHelper.toHex(MessageDigest.getInstance("SHA-256")
                    .digest((applicationId + mParentLicenseId + deviceId).getBytes()));
        } catch (NoSuchAlgorithmException e) {
            // Failure is deferred into a Call, so the caller meets it through execute or enqueue
            // as a LicenseException, the same way as a network error.
            return new Call<Map<String, String>>() {
                @Override
                public Map<String, String> execute() throws Exception {
                    throw new LicenseException(e);
                }

                @Override
                public void enqueue(Callback<Map<String, String>> callback) {
                    callback.onFailure(new LicenseException(e));
                }
            };
        }
        // Index 0 holds the CSR text and index 1 the private key. The key stays only in this
        // method's Call closure until handleDeviceRegistrationResponse combines it with the
        // returned certificate.
        final String[] csrResult = VeridiumCSRUtil.generateCSR(deviceId, "CLIENT-DEVICE", applicationId);
        final String csr = Base64.encodeToString(csrResult[0].getBytes(), Base64.NO_WRAP);
        final String privateKey = csrResult[1];

        final DeviceEnrollmentRequest request = new DeviceEnrollmentRequest(challenge,
                csr,
                deviceId,
                applicationId,
                mParentLicenseId);
        // Each execute or enqueue sends a fresh createLicense request with the same body and
        // private key.
        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                try {
                    return handleDeviceRegistrationResponse(mLicensingServiceApi.createLicense(request).execute(), privateKey);
                } catch (Exception e) {
                    // A LicenseException passes through unchanged and anything else is wrapped, so
                    // this Call only ever fails with LicenseException.
                    if (e instanceof LicenseException) {
                        throw e;
                    } else {
                        throw new LicenseException(e);
                    }
                }
            }

            @Override
            public void enqueue(Callback<Map<String, String>> callback) {
                mLicensingServiceApi.createLicense(request).enqueue(new HttpCallback<DeviceEnrollmentResponse>() {
                    @Override
                    public void onSuccess(DeviceEnrollmentResponse response) {
                        try {
                            callback.onSuccess(handleDeviceRegistrationResponse(response, privateKey));
                        } catch (Exception e) {
                            if (e instanceof LicenseException) {
                                callback.onFailure(e);
                            } else {
                                callback.onFailure(new LicenseException(e));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Transport and HTTP failures are wrapped as well, matching execute.
                        callback.onFailure(new LicenseException(t));
                    }
                });
            }
        };
    }

    /**
     * The two modes handle failure differently. execute falls back to cached licenses on any
     * HttpException or IOException, whatever the status. enqueue treats 401 and 403 specially and
     * falls back to cache on everything else.
     */
    private Call<Map<String, String>> getLicenses() {
        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                try {
                    List<String> signedLicenses = mLicensingServiceApi.getLicenses(mParentLicenseId).execute();
                    return storeLicense(signedLicenses, false);
                } catch (Exception e) {

                    // Any other exception type propagates unchanged.
                    if (e instanceof HttpException || e instanceof IOException) {
                        Log.w(TAG, "Failed to retrieve remote licenses. Restoring licenses from cache", e);
                        return normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses());
                    } else {
                        throw e;
                    }
                }
            }

            @Override
            public void enqueue(Callback<Map<String, String>> callback) {
                mLicensingServiceApi.getLicenses(mParentLicenseId).enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> signedLicenses) {
                        callback.onSuccess(storeLicense(signedLicenses, false));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof HttpException) {
                            HttpException httpException = (HttpException) t;
                            // A 401 clears all storage, including the certificate, so the next
                            // loadLicenses registers the device again.
                            if (httpException.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (httpException.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        // Every other failure, whether non-HTTP or another status, is reported to
                        // the callback as success carrying the cached licenses.
                        callback.onSuccess(normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses()));
                    }
                });
            }
        };
    }

    /**
     * The per-license counts are copied into the report body once, here, and reused by every
     * execute or enqueue of the returned Call.
     */
    private Call<Map<String, String>> reportLicense(Map<String, BiometricLicense> biometricLicenses) {
        List<LicenseReportRequest.LicenseProductReport> productsReport = new ArrayList<>(biometricLicenses.size());
        for (BiometricLicense biometricLicense : biometricLicenses.values()) {
            LicenseReportRequest.LicenseProductReport.OperationsReport operationsReport = new LicenseReportRequest.LicenseProductReport.OperationsReport(
                    biometricLicense.exportCount,
                    biometricLicense.enrollCount,
                    biometricLicense.matchCount
            );
            productsReport.add(new LicenseReportRequest.LicenseProductReport(
                    biometricLicense.name,
                    operationsReport
            ));
        }

        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                // Unlike getLicenses, execute here has no cache fallback, so any failure reaches
                // the caller.
                List<String> signedLicenses = mLicensingServiceApi.submitLicenseReport(mParentLicenseId,
                        new LicenseReportRequest(productsReport)).execute();
                // With shouldClearReport true, each returned biometric license starts again with
                // zero counters and its start date as the last report time.
                return storeLicense(signedLicenses, true);
            }

            @Override
            public void enqueue(Callback<Map<String, String>> callback) {
                mLicensingServiceApi.submitLicenseReport(mParentLicenseId,
                        new LicenseReportRequest(productsReport)).enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> signedLicenses) {
                        try {
                            callback.onSuccess(storeLicense(signedLicenses, true));
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to handle license reporting response", e);
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.w(TAG, "Failed to submit license report", t);
                        // The same 401 and 403 handling as in the refresh path.
                        if (t instanceof HttpException) {
                            HttpException httpException = (HttpException) t;
                            if (httpException.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (httpException.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        // On other failures the stored counters stay as they were, so the next
                        // loadLicenses finds the reporting point still passed and reports again.
                        callback.onSuccess(normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses()));
                    }
                });
            }
        };
    }

    private Map<String, String> handleDeviceRegistrationResponse(DeviceEnrollmentResponse response, String privateKey)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, LicenseValidationException {
        // The service returns a base64 PEM certificate. It is joined with the private key into a
        // base64 PKCS12 bundle protected by the package name. The bundle is stored before it is
        // installed, so if installing throws the device already counts as registered.
        String pemCertificate = new String(Base64.decode(response.clientCertificate, Base64.NO_WRAP));
        String deviceCertificate = VeridiumCSRUtil.generateP12(privateKey, pemCertificate, mContext.getPackageName());
        mLicensingStorage.putCertificate(deviceCertificate);
        setupServiceClientCertificate(deviceCertificate);
        return storeLicense(response.signedLicenses, true);
    }

    private boolean isDeviceRegistered() {
        // Registration is judged only by whether a certificate is stored.
        return mLicensingStorage.getCertificate() != null;
    }

    /**
     * True when any license's last report time plus its threshold is earlier than now. For
     * example, last report 1,000,000 with threshold 250,000 becomes due once the clock passes
     * 1,250,000 ms.
     */
    private boolean isReportingRequired(Map<String, BiometricLicense> biometricLicenses) {
        long now = new Date().getTime();
        for (String licenseName : biometricLicenses.keySet()) {
            BiometricLicense license = biometricLicenses.get(licenseName);
            if ((license.lastReportTimestamp + license.reportingThreshold) < now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Storage is rebuilt from the server's list alone. Licenses missing from the list are dropped,
     * strings that fail validation are logged and skipped, and types other than SDK and BIOLIBS
     * are ignored. When the list has several SDK licenses the last one wins, and a repeated
     * BIOLIBS name keeps only its last entry.
     */
    private Map<String, String> storeLicense(@NonNull List<String> signedLicenses, boolean shouldClearReport) {
        String remoteSdkLicense = null;

        Map<String, BiometricLicense> remoteBiometricLicenses = new HashMap<>();


        Map<String, BiometricLicense> cachedBiometricLicenses = mLicensingStorage.getBiometricLicenses();

        for (String signedLicense : signedLicenses) {
            try {
                License license = extractLicense(signedLicense);
                if ("SDK".equals(license.type)) {
                    remoteSdkLicense = signedLicense;
                } else if ("BIOLIBS".equals(license.type)) {
                    // On a plain refresh, a license already cached keeps its counters, threshold
                    // and last report time, and only its signed string is replaced.
                    if (cachedBiometricLicenses.containsKey(license.name) && !shouldClearReport) {
                        BiometricLicense cachedBiometricLicense = cachedBiometricLicenses.get(license.name);
                        remoteBiometricLicenses.put(license.name, new BiometricLicense(license.name,
                                signedLicense,
                                cachedBiometricLicense.reportingThreshold,
                                cachedBiometricLicense.enrollCount,
                                cachedBiometricLicense.matchCount,
                                cachedBiometricLicense.exportCount,
                                cachedBiometricLicense.lastReportTimestamp
                        ));
                    } else {
                        // The threshold is a quarter of the validity span, and a new license's
                        // last report time is its start date. For example, start 0 and expiration
                        // 400,000 give a threshold of 100,000, so the first report falls due after
                        // time 100,000.
                        long reportingThreshold = (license.expirationDate - license.startDate) / 4;
                        remoteBiometricLicenses.put(license.name, new BiometricLicense(license.name,
                                signedLicense,
                                reportingThreshold,
                                0,
                                0,
                                0,
                                license.startDate));
                    }
                }
            } catch (LicenseValidationException e) {
                Log.w(TAG, "Validation failed for license=" + signedLicense, e);
            }
        }

        // If the server sent no valid SDK license, the stored one is removed rather than kept.
        if (remoteSdkLicense == null) {
            mLicensingStorage.removeSdkLicense();
        } else {
            mLicensingStorage.putSdkLicense(remoteSdkLicense);
        }
        // The whole biometric map is replaced, not merged.
        mLicensingStorage.putBiometricLicenses(remoteBiometricLicenses);
        return normalizeResponse(remoteSdkLicense, remoteBiometricLicenses);
    }

    /**
     * Keys are each biometric license name plus the fixed key SDK for the SDK license, and values
     * are signed strings. Null inputs simply add nothing, so both being null gives an empty map.
     */
    private Map<String, String> normalizeResponse(@Nullable String sdkLicense,
                                                  @Nullable Map<String, BiometricLicense> biometricLicenses) {
        Map<String, String> normalizedLicenses = new HashMap<>();
        if (sdkLicense != null) {
            normalizedLicenses.put("SDK", sdkLicense);
        }
        if (biometricLicenses != null) {
            for (String licenseName : biometricLicenses.keySet()) {
                normalizedLicenses.put(licenseName, biometricLicenses.get(licenseName).signedLicense);
            }
        }
        return normalizedLicenses;
    }

    @VisibleForTesting
    @NonNull License extractLicense(@NonNull String signedLicense) throws LicenseValidationException {
        // This will throw LicenseValidationException if license is not valid
        String licenseContent = LicensingWrapper.extractLicenceFeatures(signedLicense);

        // Create the object from the Json representation
        License license = mGson.fromJson(licenseContent, License.class);

        // A null parse result becomes a validation exception with the cryptographic-failure code,
        // so storeLicense skips it like any other invalid license.
        if (license == null) {
            throw new LicenseValidationException("License was corrupted", LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode());
        }
        return license;
    }

    /**
     * The Android settings ID, used both in the registration challenge and as the first argument
     * to CSR generation.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
