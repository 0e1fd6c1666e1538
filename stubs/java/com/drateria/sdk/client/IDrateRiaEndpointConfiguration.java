/*
 * Stand-in for com.drateria.sdk.client.IDrateRiaEndpointConfiguration of the ID client library
 * (not to be had). Only the members VeridiumIDSDK calls: the constructor and getURL;
 * nothing here reads the certificate alias, password or server keys.
 */
package com.drateria.sdk.client;

public class IDrateRiaEndpointConfiguration {
    private final String url;

    public IDrateRiaEndpointConfiguration(String url, String sslCertAlias, String sslCertPass, String[] knownServerKeys) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
