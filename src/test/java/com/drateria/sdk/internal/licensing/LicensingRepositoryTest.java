/*
 * Tests run LicensingRepository.loadLicenses against each kind of server answer, then check the
 * request sent and what LicensingStorage still holds. repositoryOn must come first in every test:
 * it sets the server that stop shuts down and the fresh storage that registered seeds and the
 * assertions read back. registered chooses the path. Without a certificate the repository enrols
 * by POST; with one it refreshes by GET, or sends the quota PUT when lastReport is 0. await turns
 * the asynchronous Call into a single value, which is either the licence map or the Throwable.
 */
package com.drateria.sdk.internal.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.help.BytesHelper;
import com.drateria.sdk.stubs.licensing.LicensingServerStandIn;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The repository's paths, beginning behind the keystore check: each test builds the repository
 * the way LicensingManager does after a passing check, on the licensing-server stand-in (which
 * refuses every request) or on a server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingRepositoryTest {

    /**
     * Parent licence id. It appears in the refresh and quota paths and is hashed into the
     * enrolment challenge.
     */
    private static final String PARENT = "parent1";
    /**
     * The same Gson instance is handed to the repository, so request bodies parse here exactly as
     * the repository wrote them.
     */
    private static final Gson GSON = LicensingGsonFactory.getGson();

    /**
     * Set only by repositoryOn. stop dereferences it, so a test that never calls repositoryOn
     * fails in stop with a NullPointerException.
     */
    private MockWebServer server;
    /**
     * The test and the repository share this storage, so the assertions see exactly what the
     * repository wrote or cleared.
     */
    private LicensingStorage storage;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Each call builds a new InMemoryKVStore, so no certificate or licence carries over from
     * another test.
     */
    private LicensingRepository repositoryOn(MockWebServer s) {
        server = s;
        storage = new LicensingStorage(new InMemoryKVStore(), GSON);
        return new LicensingRepository(RuntimeEnvironment.getApplication(), GSON, PARENT,
                new LicensingServiceApi(s.url("/").toString(), new OkHttpClient(), GSON), storage);
    }

    /** A registered device with cached licences; the 4F one is due for a report when lastReport is 0. */
    private void registered(long lastReport) {
        // A stored certificate is what sends loadLicenses down the refresh or report path instead
        // of enrolment.
        storage.putCertificate("device-certificate");
        storage.putSdkLicense("cached-sdk");
        storage.putBiometricLicenses(Collections.singletonMap("4F",
                new BiometricLicense("4F", "cached-4F", 3600000L, 2, 3, 4, lastReport)));
    }

    /**
     * Results leave the anonymous callback through a one-element array, because only effectively
     * final locals can be captured. The latch countdown happens-before await returns, so out[0] is
     * visible to this thread.
     */
    private static Object await(Call<Map<String, String>> call) throws InterruptedException {
        final Object[] out = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        call.enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> value) {
                out[0] = value;
                done.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                out[0] = t;
                done.countDown();
            }
        });
        // Fails the test after 20 seconds instead of hanging when neither callback fires.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out[0];
    }

    @Test
    public void unregisteredDeviceRegistersAndTheRefusalStoresNothing() throws Exception {
        LicensingRepository repository = repositoryOn(LicensingServerStandIn.start());

        // Storage is empty here, so the repository has no certificate and must enrol.
        Object result = await(repository.loadLicenses());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/devices/licenses HTTP/1.1", request.getRequestLine());
        DeviceEnrollmentRequest body = GSON.fromJson(request.getBody().readUtf8(), DeviceEnrollmentRequest.class);
        assertEquals(PARENT, body.parentLicenseId);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), body.applicationId);
        // Challenge is the hex SHA-256 of applicationId, then the parent id, then deviceId,
        // concatenated in that order. getBytes uses the platform default charset.
        assertEquals(BytesHelper.toHex(MessageDigest.getInstance("SHA-256")
                .digest((body.applicationId + PARENT + body.deviceId).getBytes())), body.challenge);
        // Flag 0 is Base64.DEFAULT. The decoded CSR must be PEM text.
        assertTrue(new String(android.util.Base64.decode(body.csr, 0)).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        assertEquals(401, ((HttpException) ((LicenseException) result).getCause()).getCode());
        assertNull(storage.getCertificate());
    }

    @Test
    public void refreshRefusedWith401ClearsStorageAndNextCallRegisters() throws Exception {
        LicensingRepository repository = repositoryOn(LicensingServerStandIn.start());
        // lastReport set to now means no report is due, so a plain refresh GET is made.
        registered(System.currentTimeMillis());

        Object result = await(repository.loadLicenses());

        assertEquals("GET /api/devices/licenses/parent1?version=1 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals(401, ((HttpException) result).getCode());
        assertNull(storage.getCertificate());
        assertNull(storage.getSdkLicense());
        assertTrue(storage.getBiometricLicenses().isEmpty());
        // The 401 cleared the certificate, so the second call enrols again. Its result is ignored;
        // only the request line matters.
        await(repository.loadLicenses());
        assertEquals("POST /api/devices/licenses HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void dueReportSendsTheCountsAndThe401ClearsStorage() throws Exception {
        LicensingRepository repository = repositoryOn(LicensingServerStandIn.start());
        // lastReport 0 makes the 4F report due, so a quota PUT goes out instead of the refresh.
        registered(0);

        Object result = await(repository.loadLicenses());

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT /api/devices/licenses/parent1/quota HTTP/1.1", request.getRequestLine());
        assertEquals("{\"products\":[{\"name\":\"4F\",\"operations\":{\"export\":4,\"enroll\":2,\"match\":3}}]}",
                request.getBody().readUtf8());
        assertEquals(401, ((HttpException) result).getCode());
        // A 401 on the quota report clears the device just as a 401 on refresh does.
        assertNull(storage.getCertificate());
    }

    @Test
    public void refreshDropsLicencesThatFailValidation() throws Exception {
        MockWebServer s = new MockWebServer();
        // One answer holding two licence strings, SDK first and then 4F. The repository rejects
        // both.
        s.enqueue(new MockResponse().setBody("[\"signed-sdk\",\"signed-4F\"]"));
        LicensingRepository repository = repositoryOn(s);
        registered(System.currentTimeMillis());

        // The rejected refresh also wipes the cached licences, so the result is an empty map
        // rather than the cache.
        assertEquals(Collections.emptyMap(), await(repository.loadLicenses()));
        assertNull(storage.getSdkLicense());
        assertTrue(storage.getBiometricLicenses().isEmpty());
    }

    @Test
    public void refreshRefusedWith403DeletesLicencesAndKeepsTheDevice() throws Exception {
        MockWebServer s = new MockWebServer();
        s.enqueue(new MockResponse().setResponseCode(403));
        LicensingRepository repository = repositoryOn(s);
        registered(System.currentTimeMillis());

        Object result = await(repository.loadLicenses());

        // A 403 is delivered bare, like the 401 on refresh.
        assertEquals(403, ((HttpException) result).getCode());
        assertNull(storage.getSdkLicense());
        assertTrue(storage.getBiometricLicenses().isEmpty());
        // Unlike a 401, a 403 keeps the certificate, so the next call refreshes without enrolling
        // again.
        assertEquals("device-certificate", storage.getCertificate());
    }

    @Test
    public void otherRefreshFailureServesCachedLicences() throws Exception {
        MockWebServer s = new MockWebServer();
        // A 500 is neither 401 nor 403. The call succeeds with the cache, and storage is left as
        // it was.
        s.enqueue(new MockResponse().setResponseCode(500));
        LicensingRepository repository = repositoryOn(s);
        registered(System.currentTimeMillis());

        Map<String, String> expected = new HashMap<>();
        // The SDK licence is keyed "SDK"; each biometric licence is keyed by its name.
        expected.put("SDK", "cached-sdk");
        expected.put("4F", "cached-4F");
        assertEquals(expected, await(repository.loadLicenses()));
    }
}
