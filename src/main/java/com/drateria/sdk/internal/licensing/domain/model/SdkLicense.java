/*
 * Extends License with a list of server certificate hash strings and an Enforce holder of package
 * names. Equality, hashing and toString build on the base versions. equals first requires the
 * exact class and equal base fields, then compares the two extra fields, and hashCode continues
 * the base hash with the same 31 multiplier.
 */
package com.drateria.sdk.internal.licensing.domain.model;

import java.util.List;

public class SdkLicense extends License {

    public final List<String> serverCertHashes;

    public final Enforce enforce;

    public SdkLicense(String type,
                      String name,
                      long lastModified,
                      String companyName,
                      String contactInfo,
                      String contactEmail,
                      String subLicensingPublicKey,
                      long startDate,
                      long expirationDate,
                      long graceEndDate,
                      List<String> serverCertHashes,
                      Enforce enforce) {
        super(type, name, lastModified, companyName, contactInfo, contactEmail, subLicensingPublicKey, startDate, expirationDate, graceEndDate);
        // The list and the Enforce object are stored exactly as passed in, with no copy or null
        // check here.
        this.serverCertHashes = serverCertHashes;
        this.enforce = enforce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // This is reached only for an exact SdkLicense, so the base check also sees matching
        // classes. Any difference in a shared field ends the comparison before the lists are
        // examined.
        if (!super.equals(o)) return false;

        SdkLicense that = (SdkLicense) o;

        // List equality goes element by element in order, so the same hashes in a different order
        // make two licenses unequal.
        if (serverCertHashes != null ? !serverCertHashes.equals(that.serverCertHashes) : that.serverCertHashes != null)
            return false;
        return enforce != null ? enforce.equals(that.enforce) : that.enforce == null;

    }

    @Override
    public int hashCode() {
        // Starting from the base hash keeps hashCode consistent with equals, which also requires
        // base equality.
        int result = super.hashCode();
        result = 31 * result + (serverCertHashes != null ? serverCertHashes.hashCode() : 0);
        result = 31 * result + (enforce != null ? enforce.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the subclass fields first and then the base fields, instead of reusing
        // License.toString.
        return "SdkLicense{" +
                "serverCertHashes=" + serverCertHashes +
                ", enforce=" + enforce +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", lastModified=" + lastModified +
                ", companyName='" + companyName + '\'' +
                ", contactInfo='" + contactInfo + '\'' +
                ", contactEmail='" + contactEmail + '\'' +
                ", subLicensingPublicKey='" + subLicensingPublicKey + '\'' +
                ", startDate=" + startDate +
                ", expirationDate=" + expirationDate +
                ", graceEndDate=" + graceEndDate +
                '}';
    }

    public static class Enforce {

        public final List<String> packageNames;

        public Enforce(List<String> packageNames) {
            this.packageNames = packageNames;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Enforce enforce = (Enforce) o;

            return packageNames != null ? packageNames.equals(enforce.packageNames) : enforce.packageNames == null;

        }

        @Override
        public int hashCode() {
            // A null list hashes to 0, and equals treats two null lists as equal, so the pair
            // stays consistent.
            return packageNames != null ? packageNames.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Enforce{" +
                    "packageNames=" + packageNames +
                    '}';
        }
    }
}
