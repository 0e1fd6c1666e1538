/*
 * Tests LicensingManager in two ways: initializeLicenseEnforcer must reject a host licence that is
 * not a keystore, and reportOperation must count operations. The counting tests skip
 * initialisation. enforcerWith writes a LicensingRepository into the private mLicensingRepository
 * field by reflection, on a fresh in-memory storage and the server started before each test.
 * Counts are then read back from that storage.
 */
package com.drateria.sdk.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.LicensingRepository;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.stubs.licensing.LicensingServerStandIn;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The licence enforcer's start with the host's licence, and the metering. The metering tests
 * begin behind the keystore check: they give the manager the repository it holds after a
 * passing initializeLicenseEnforcer, on the licensing-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingManagerTest {

    private static final Gson GSON = LicensingGsonFactory.getGson();

    private MockWebServer server;
    private LicensingStorage storage;
    private LicensingManager manager;

    @Before
    public void start() throws Exception {
        // A new server for each test; enforcerWith points the repository at its root URL.
        server = LicensingServerStandIn.start();
        manager = LicensingManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Renaming mLicensingRepository in LicensingManager makes getDeclaredField throw
     * NoSuchFieldException here.
     */
    private void enforcerWith(BiometricLicense... licences) throws Exception {
        storage = new LicensingStorage(new InMemoryKVStore(), GSON);
        // A stored certificate marks the device as registered, so a due report goes out as the
        // quota PUT rather than an enrolment.
        storage.putCertificate("device-certificate");
        Map<String, BiometricLicense> cached = new HashMap<>();
        for (BiometricLicense licence : licences) {
            // Keyed by licence name. A repeated name keeps the last licence given.
            cached.put(licence.name, licence);
        }
        storage.putBiometricLicenses(cached);
        Field field = LicensingManager.class.getDeclaredField("mLicensingRepository");
        field.setAccessible(true);
        field.set(manager, new LicensingRepository(RuntimeEnvironment.getApplication(), GSON, "parent1",
                new LicensingServiceApi(server.url("/").toString(), new OkHttpClient(), GSON), storage));
    }

    private static BiometricLicense licence(String name, long lastReport) {
        // All counts start at 0. lastReport decides whether a report is due: now means not due, 0
        // means due at once.
        return new BiometricLicense(name, "cached-" + name, 3600000L, 0, 0, 0, lastReport);
    }

    @Test
    public void hostLicenceThatIsNoKeystoreFailsTheEnforcerStart() {
        try {
            manager.initializeLicenseEnforcer(new InMemoryKVStore(), "host-licence-text");
            // fail throws AssertionError, which the catch below does not take, so the test fails
            // when no exception is thrown.
            fail();
        } catch (SDKInitializationException expected) {
        }
    }

    @Test
    public void reportOperationCountsEachActionPerLicence() throws Exception {
        long now = System.currentTimeMillis();
        enforcerWith(licence("4F", now), licence("VFACE", now));

        // Traced: ENROLL 4F gives enroll 1. AUTHENTICATE 4E is dropped because no 4E licence is
        // cached. EXPORT 4F gives export 1. AUTHENTICATE_EXPORT 4F gives match 1 and export 2.
        // AUTHENTICATE VFACE gives match 1. ENROLL OTHER is dropped.
        manager.reportOperation("com.drateria.sdk.ENROLL", "4F");
        manager.reportOperation("com.drateria.sdk.AUTHENTICATE", "4E");
        manager.reportOperation("com.drateria.sdk.EXPORT", "4F");
        manager.reportOperation("com.drateria.sdk.AUTHENTICATE_EXPORT", "4F");
        manager.reportOperation("com.drateria.sdk.AUTHENTICATE", "VFACE");
        manager.reportOperation("com.drateria.sdk.ENROLL", "OTHER");

        BiometricLicense fourF = storage.getBiometricLicenses().get("4F");
        BiometricLicense face = storage.getBiometricLicenses().get("VFACE");
        // Order is enroll, match, export.
        assertEquals("1 1 2", fourF.enrollCount + " " + fourF.matchCount + " " + fourF.exportCount);
        assertEquals("0 1 0", face.enrollCount + " " + face.matchCount + " " + face.exportCount);
        // Both licences were reported just now, so counting alone sends nothing.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void reportOperationSendsTheQuotaReportWhenDue() throws Exception {
        enforcerWith(licence("4F", 0));

        manager.reportOperation("com.drateria.sdk.ENROLL", "4F");

        // The 20 second wait allows for the report arriving after reportOperation returns. On
        // timeout takeRequest returns null, and the next line fails.
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertEquals("PUT /api/devices/licenses/parent1/quota HTTP/1.1", request.getRequestLine());
        // The ENROLL is counted before the report is built, so the report already carries enroll
        // 1.
        assertEquals("{\"products\":[{\"name\":\"4F\",\"operations\":{\"export\":0,\"enroll\":1,\"match\":0}}]}",
                request.getBody().readUtf8());
    }
}
