/*
 * Stand-in for the licensing server, which cannot be had here. It replaces the host that
 * LicensingManager calls (set LicensingManager.LICENSING_HOST_URL_PROPERTY to its url("/")) and
 * refuses every request (POST /api/devices/licenses, GET /api/devices/licenses/{id},
 * PUT /api/devices/licenses/{id}/quota) the way such a server refuses a device it does not know:
 * 401 Unauthorized with a JSON error body. Runs on this machine only (loopback, a free port).
 */
package com.drateria.sdk.stubs.licensing;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class LicensingServerStandIn {

    private LicensingServerStandIn() {}

    /**
     * Starts the stand-in. The caller shuts it down.
     */
    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(401)
                        .setHeader("Content-Type", "application/json")
                        .setBody("{\"status\":401,\"error\":\"Unauthorized\","
                                + "\"message\":\"Device or license not recognized\"}");
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }
}
