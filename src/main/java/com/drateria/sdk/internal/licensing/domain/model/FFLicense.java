/*
 * Extends the common License record with a version string, a set of feature flags and enforced
 * preferences, all fixed at construction. The two nested value types each define equality and
 * hashing over their boolean fields. FFLicense itself overrides none of equals, hashCode or
 * toString, so those come from License and cover only the base fields and the exact class.
 */
package com.drateria.sdk.internal.licensing.domain.model;

public class FFLicense extends License {

    public final String version;
    public final Features features;
    public final EnforcedPreferences enforcedPreferences;

    /**
     * Passes the ten shared fields to License unchanged and in the same order, then keeps the
     * three extra references as given, with no null checks.
     */
    public FFLicense(String type, String name, long lastModified, String companyName, String contactInfo, String contactEmail, String subLicensingPublicKey, long startDate, long expirationDate, long graceEndDate, String version, Features features, EnforcedPreferences enforcedPreferences) {
        super(type, name, lastModified, companyName, contactInfo, contactEmail, subLicensingPublicKey, startDate, expirationDate, graceEndDate);
        this.version = version;
        this.features = features;
        this.enforcedPreferences = enforcedPreferences;
    }

    public static class Features {

        public final boolean base;
        public final boolean stereoLiveness;
        public final boolean export;

        public Features(boolean base, boolean stereoLiveness, boolean export) {
            this.base = base;
            this.stereoLiveness = stereoLiveness;
            this.export = export;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Features features = (Features) o;

            if (base != features.base) return false;
            if (stereoLiveness != features.stereoLiveness) return false;
            return export == features.export;
        }

        @Override
        public int hashCode() {
            // Folds the three flags into a 31-based polynomial; for base=true,
            // stereoLiveness=false, export=true it goes 1, then 31, then 31*31+1 = 962.
            int result = (base ? 1 : 0);
            result = 31 * result + (stereoLiveness ? 1 : 0);
            result = 31 * result + (export ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Features{" +
                    "base=" + base +
                    ", stereoLiveness=" + stereoLiveness +
                    ", export=" + export +
                    '}';
        }
    }

    public static class EnforcedPreferences {

        public final boolean mandatoryLiveness;

        public EnforcedPreferences(boolean mandatoryLiveness) {
            this.mandatoryLiveness = mandatoryLiveness;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EnforcedPreferences that = (EnforcedPreferences) o;

            return mandatoryLiveness == that.mandatoryLiveness;

        }

        @Override
        public int hashCode() {
            // With a single flag only two hash values are possible: 1 when true, 0 when false.
            return (mandatoryLiveness ? 1 : 0);
        }

        @Override
        public String toString() {
            return "EnforcedPreferences{" +
                    "mandatoryLiveness=" + mandatoryLiveness +
                    '}';
        }
    }
}
