/*
 * Builds HTTP calls against the licensing service for three operations: listing the licenses under
 * a parent id, creating a license from an enrollment request, and putting a usage report to a
 * license's quota path. Each method resolves its path against the host URL through
 * createBaseUrlBuilder and adds the vendor Accept header through createBaseRequestBuilder. Any
 * body is serialized to JSON with the shared Gson. The call is returned unexecuted, wrapped in an
 * OkHttpCall together with the response type. setCertificate replaces the shared OkHttpClient with
 * one that presents a client certificate, so only calls created after it use that certificate.
 */
package com.drateria.sdk.internal.licensing.ws;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.core.http.HttpCall;
import com.drateria.sdk.core.http.OkHttpCall;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LicensingServiceApi {

    /**
     * The path starts with a slash, so createBaseUrlBuilder resolves it from the host root and
     * drops any path the host URL carries.
     */
    public static final String SERVICE_BASE_PATH = "/api/devices";

    public static final String LICENSES_PATH = SERVICE_BASE_PATH + "/licenses";

    private final String mHostUrl;

    /**
     * Not final because setCertificate replaces it with a copy that carries a new SSL socket
     * factory.
     */
    private OkHttpClient mHttpClient;

    private final Gson mGson;

    public LicensingServiceApi(String hostUrl, OkHttpClient httpClient, Gson gson) {
        mHostUrl = hostUrl;
        mHttpClient = httpClient;
        mGson = gson;
    }

    /**
     * For parentLicenseId "abc" this builds GET {host}/api/devices/licenses/abc?version=1.
     * addPathSegment percent-encodes the id, so a slash inside it stays within one segment.
     */
    public HttpCall<List<String>> getLicenses(String parentLicenseId) {
        HttpUrl httpUrl = createBaseUrlBuilder(LICENSES_PATH).addPathSegment(parentLicenseId)
                .addQueryParameter("version", "1").build();

        Call call =
                mHttpClient.newCall(createBaseRequestBuilder(httpUrl)
                        .get().build());

        // The anonymous TypeToken subclass keeps the generic List<String> type, which a plain
        // class literal would lose to erasure.
        return new OkHttpCall<List<String>>(call, new TypeToken<List<String>>() {}.getType());
    }

    /**
     * POSTs the request as JSON to the bare licenses path, with no parent id and no version
     * parameter.
     */
    public HttpCall<DeviceEnrollmentResponse> createLicense(DeviceEnrollmentRequest deviceEnrollmentRequest) {

        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH).build();

        RequestBody postBody = serialize(deviceEnrollmentRequest);

        Call call = mHttpClient.newCall(createBaseRequestBuilder(url).post(postBody).build());

        return new OkHttpCall<DeviceEnrollmentResponse>(call, DeviceEnrollmentResponse.class);
    }

    /**
     * PUTs the JSON report to {host}/api/devices/licenses/{parentLicenseId}/quota. Unlike
     * getLicenses, it adds no version query parameter.
     */
    public HttpCall<List<String>> submitLicenseReport(String parentLicenseId, LicenseReportRequest licenseReportRequest) {
        RequestBody putBody = serialize(licenseReportRequest);

        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH).addPathSegment(parentLicenseId)
                .addPathSegment("quota").build();

        Call call = mHttpClient.newCall(createBaseRequestBuilder(url).put(putBody).build());

        return new OkHttpCall<List<String>>(call, new TypeToken<List<String>>() {}.getType());
    }

    /**
     * Sets the provided keyStore as client certificate on the {@link #mHttpClient}.
     * @param keyStore The keyStore holding the client certificate.
     * @param keystorePassword The keyStore's password.
     */
    public void setCertificate(KeyStore keyStore, char[] keystorePassword) {
        // setup the relative managers
        KeyManagerFactory keyManagerFactory;
        TrustManagerFactory trustManagerFactory;

        // we'll setup an ssl context for the OkHttpClient so each request uses the client certificate

        // create a key manager factory
        try {
            // The key managers come from the given keystore and password. A wrong password or an
            // unreadable key surfaces to the caller as UnsupportedOperationException.
            keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keystorePassword);

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        // create a trust manager factory
        try {
            trustManagerFactory =
                    TrustManagerFactory.getInstance("X509");
            // Passing a null KeyStore makes the factory use the platform's default trust anchors
            // to check the server certificate.
            trustManagerFactory.init((KeyStore) null);

        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        // create and initialize SSLContext
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider pick its default source. The context is then
            // used to rebuild mHttpClient, and the first trust manager is cast to X509TrustManager
            // for OkHttp.
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        // now we can reset the http client with the new ssl context
        mHttpClient = mHttpClient.newBuilder()
                .sslSocketFactory(context.getSocketFactory(),
                        (X509TrustManager) trustManagerFactory.getTrustManagers()[0]).build();
    }

    /**
     * The Gson output becomes the request body bytes, labelled application/json.
     */
    private RequestBody serialize(Object object) {
        return RequestBody.create(MediaType.parse("application/json"), mGson.toJson(object).getBytes());
    }

    /**
     * HttpUrl.newBuilder(path) resolves the path relative to the host URL. HttpUrl.parse returns
     * null for a host that is not a valid http or https URL, and the chained call then throws
     * NullPointerException.
     */
    private HttpUrl.Builder createBaseUrlBuilder(@Nullable String path) {
        return HttpUrl.parse(mHostUrl).newBuilder(path);
    }

    /**
     * Headers.of sets the whole header set, so every request starts with exactly this one Accept
     * header carrying the vendor media type.
     */
    private Request.Builder createBaseRequestBuilder(@NonNull HttpUrl itemsHttpUrl) {
        return new Request.Builder()
                .headers(Headers.of("Accept", "application/com.drateria.licensing-mobile+json"))
                .url(itemsHttpUrl);
    }
}
