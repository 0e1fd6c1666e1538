/*
 * Holds the fields every license shares: identity and contact strings, a key string for
 * sub-licensing, and three long time values, all final and set once by the constructor. equals and
 * hashCode agree on the same ten fields, giving value semantics, and toString prints them all. A
 * nested RuntimeEnvironment pairs two booleans with its own value semantics.
 */
package com.drateria.sdk.internal.licensing.domain.model;

public class License {

    public final String type;

    public final String name;
    public final long lastModified;
    public final String companyName;
    public final String contactInfo;
    public final String contactEmail;
    public final String subLicensingPublicKey;

    /**
     * Kept as plain longs; nothing in this class checks that start, expiration and grace end are
     * in order, or fixes their unit.
     */
    public final long startDate;
    public final long expirationDate;
    public final long graceEndDate;

    public License(String type, String name, long lastModified, String companyName, String contactInfo, String contactEmail, String subLicensingPublicKey, long startDate, long expirationDate, long graceEndDate) {
        this.type = type;
        this.name = name;
        this.lastModified = lastModified;
        this.companyName = companyName;
        this.contactInfo = contactInfo;
        this.contactEmail = contactEmail;
        this.subLicensingPublicKey = subLicensingPublicKey;

        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.graceEndDate = graceEndDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a License never equals an instance of a
        // subclass such as SdkLicense, even when every shared field matches.
        if (o == null || getClass() != o.getClass()) return false;

        License license = (License) o;

        // Primitive fields are compared first, then each string with a null-safe test in which two
        // nulls count as equal.
        if (lastModified != license.lastModified) return false;
        if (startDate != license.startDate) return false;
        if (expirationDate != license.expirationDate) return false;
        if (graceEndDate != license.graceEndDate) return false;
        if (type != null ? !type.equals(license.type) : license.type != null) return false;
        if (name != null ? !name.equals(license.name) : license.name != null) return false;
        if (companyName != null ? !companyName.equals(license.companyName) : license.companyName != null)
            return false;
        if (contactInfo != null ? !contactInfo.equals(license.contactInfo) : license.contactInfo != null)
            return false;
        if (contactEmail != null ? !contactEmail.equals(license.contactEmail) : license.contactEmail != null)
            return false;
        return subLicensingPublicKey != null ? subLicensingPublicKey.equals(license.subLicensingPublicKey) : license.subLicensingPublicKey == null;
    }

    @Override
    public int hashCode() {
        // A null string contributes 0, matching equals, which treats two nulls as equal, so equal
        // objects always hash alike.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Each long is folded to an int by XOR-ing its high and low halves, as Long.hashCode does;
        // for lastModified = 2^32 + 1 both halves are 1, so the fold gives 0.
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
        result = 31 * result + (contactInfo != null ? contactInfo.hashCode() : 0);
        result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
        result = 31 * result + (subLicensingPublicKey != null ? subLicensingPublicKey.hashCode() : 0);
        result = 31 * result + (int) (startDate ^ (startDate >>> 32));
        result = 31 * result + (int) (expirationDate ^ (expirationDate >>> 32));
        result = 31 * result + (int) (graceEndDate ^ (graceEndDate >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "License{" +
                "type='" + type + '\'' +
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

    /**
     * Pairs two flags, with equality and hashing in the same getClass and 31-multiplier pattern as
     * the enclosing class; (true, false) hashes to 31 and (false, true) to 1.
     */
    public static class RuntimeEnvironment {
        public final boolean server;
        public final boolean deviceTied;

        public RuntimeEnvironment(boolean server, boolean deviceTied) {
            this.server = server;
            this.deviceTied = deviceTied;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RuntimeEnvironment that = (RuntimeEnvironment) o;

            if (server != that.server) return false;
            return deviceTied == that.deviceTied;

        }

        @Override
        public int hashCode() {
            int result = (server ? 1 : 0);
            result = 31 * result + (deviceTied ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "RuntimeEnvironment{" +
                    "server=" + server +
                    ", deviceTied=" + deviceTied +
                    '}';
        }
    }
}
