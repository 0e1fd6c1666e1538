package com.drateria.sdk.internal.licensing.ws.model;

/**
 * Body of createLicense: the challenge, the Base64 CSR and the ids of the device, the application
 * and the parent license.
 */
public class DeviceEnrollmentRequest {

    public final String challenge;
    public final String csr;
    public final String deviceId;
    public final String applicationId;
    public final String parentLicenseId;

    public DeviceEnrollmentRequest(String challenge, String csr, String deviceId,
                                   String applicationId, String parentLicenseId) {
        this.challenge = challenge;
        this.csr = csr;
        this.deviceId = deviceId;
        this.applicationId = applicationId;
        this.parentLicenseId = parentLicenseId;
    }
}
