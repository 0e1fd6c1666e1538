/*
 * Process-wide entry point for license enforcement, created lazily by getInstance and usable once
 * initializeLicenseEnforcer succeeds. Initialization decodes a Base64 PKCS#12 keystore and reads
 * the parent license id from its certificate's subject. It then wires an OkHttp client, the
 * service API, storage over the given key-value store and a repository, all sharing one Gson
 * instance. loadLicenses and reportOperation delegate to that repository. reportOperation does
 * nothing before initialization, while loadLicenses uses the repository without checking it.
 */
package com.drateria.sdk.licensing;

import android.content.Context;
import androidx.annotation.VisibleForTesting;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.google.gson.Gson;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.LicensingRepository;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class LicensingManager {

    private static final String TAG = LicensingManager.class.getSimpleName();

    /**
     * Captures the word characters after UID= in a subject name. For example, "CN=device,
     * UID=ab12" gives "ab12", because the match stops at the comma or at a space.
     */
    private static final Pattern LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN = Pattern.compile("UID=(\\w+)");

    private static final String LICENSING_HOST_URL = "https://licensing.prod.example";

    /**
     * System property holding another licensing base URL, e.g. a server on this machine. Unset,
     * LICENSING_HOST_URL is used.
     */
    public static final String LICENSING_HOST_URL_PROPERTY = "com.drateria.sdk.licensing.url";

    private static LicensingManager sInstance;

    /**
     * Null until initializeLicenseEnforcer assigns it. reportOperation checks it in order to skip
     * reporting.
     */
    private LicensingRepository mLicensingRepository;

    private final Context mContext;

    /**
     * Double-checked locking. Only the Context of the first call is stored; later calls return the
     * same instance whatever context they pass.
     */
    public static LicensingManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LicensingManager.class) {
                if (sInstance == null) {
                    sInstance = new LicensingManager(context);
                }
            }
        }
        return sInstance;
    }

    private LicensingManager(Context context) {
        mContext = context;
    }

    public void initializeLicenseEnforcer(IKVStore storage,
                                          String base64Certificate)
            throws SDKInitializationException {

        try {
            // The certificate text is decoded with Base64.NO_PADDING as the keystore loader reads
            // the stream.
            Base64InputStream input = new Base64InputStream(
                    new ByteArrayInputStream(base64Certificate.getBytes()), Base64.NO_PADDING);
            KeyStore keyStore = SecurityUtils.loadPKCS12Keystore(input,
                    "<keystore-password>".toCharArray());
            // Throws IllegalStateException if the certificate subject has no UID, and the catch
            // below wraps that exception.
            String parentLicenseId = extractLicenseId(keyStore);
            Gson gson = LicensingGsonFactory.getGson();

            // A cached thread pool backs the dispatcher. Connect, read and write each time out
            // after 30 seconds.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS).build();

            // The system property, when set, overrides the built-in host URL.
            LicensingServiceApi serviceApi =
                    new LicensingServiceApi(System.getProperty(LICENSING_HOST_URL_PROPERTY,
                            LICENSING_HOST_URL), httpClient, gson);

            LicensingStorage licensingStorage = new LicensingStorage(storage, gson);
            mLicensingRepository =
                    new LicensingRepository(mContext, gson, parentLicenseId, serviceApi,
                            licensingStorage);

            // A stored service certificate takes precedence. Only when none is cached is the
            // keystore from the argument installed as the client certificate.
            String cachedServiceCertificate = licensingStorage.getCertificate();

            if (cachedServiceCertificate == null) {
                serviceApi.setCertificate(keyStore, "<keystore-password>".toCharArray());
            } else {
                mLicensingRepository.setupServiceClientCertificate(cachedServiceCertificate);
            }

            Log.d(TAG, "Successfully initialized with parentLicenseId=" + parentLicenseId);

        } catch (Exception e) {
            // Every failure reaches the caller as SDKInitializationException, including a null
            // base64Certificate or an unreadable keystore.
            throw new SDKInitializationException("Failed to initialize licensing manager", e);
        }
    }

    /**
     * Calling this before initialization throws NullPointerException, because the repository is
     * dereferenced without a check.
     */
    public Call<Map<String, String>> loadLicenses() {
        return mLicensingRepository.loadLicenses();
    }

    public void reportOperation(String operationType, String engineId) {
        if (mLicensingRepository == null) {
            Log.d(TAG, "License enforcer not configured, skipping transaction reporting");
            return;
        }

        // map the 4E license to 4F
        if (engineId.equals("4E")) {
            engineId = "4F";
        }

        // Only 4F (including the remapped 4E) and VFACE are forwarded. Any other engine id is
        // dropped without a log, and a null engineId throws at the first equals call.
        if(engineId.equals("4F") ||
                engineId.equals("VFACE")) {
            mLicensingRepository.reportOperation(operationType, engineId);
        }
    }

    /**
     * Reads only the certificate under the keystore's first alias. An empty keystore makes
     * nextElement throw NoSuchElementException.
     */
    @VisibleForTesting
    static String extractLicenseId(KeyStore keyStore) throws KeyStoreException {
        X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(
                keyStore.aliases().nextElement());

        String subjectName = x509Certificate.getSubjectDN().getName();
        Matcher matcher = LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN.matcher(subjectName);
        // find scans for the first UID= anywhere in the subject string, not only at its start.
        if (matcher.find()) {
            final String group = matcher.group(1);
            if (group != null) {
                return group;
            }
        }

        throw new IllegalStateException("License id not found");
    }

}
