/*
 * Holds the result of a device enrollment: a client certificate string and a list of signed
 * licenses. Both fields may be null, and instances are compared and hashed by value.
 */
package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

public class DeviceEnrollmentResponse {

    public final String clientCertificate;
    public final List<String> signedLicenses;

    public DeviceEnrollmentResponse(String clientCertificate, List<String> signedLicenses) {
        this.clientCertificate = clientCertificate;
        this.signedLicenses = signedLicenses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, rather than instanceof, means an instance of a subclass never
        // equals this one.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceEnrollmentResponse that = (DeviceEnrollmentResponse) o;

        if (clientCertificate != null ? !clientCertificate.equals(that.clientCertificate) : that.clientCertificate != null)
            return false;
        return signedLicenses != null ? signedLicenses.equals(that.signedLicenses) : that.signedLicenses == null;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, so a response with both fields null hashes to 0 and equals any
        // other such response.
        int result = clientCertificate != null ? clientCertificate.hashCode() : 0;
        result = 31 * result + (signedLicenses != null ? signedLicenses.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceEnrollmentResponse{" +
                "clientCertificate='" + clientCertificate + '\'' +
                ", signedLicenses=" + signedLicenses +
                '}';
    }
}
