/*
 * Immutable record of one stored license: its name, the signed license text, a reporting
 * threshold, counters for enroll, match and export operations, and the time of the last report,
 * all set once by the constructor.
 */
package com.drateria.sdk.internal.licensing.domain.persistence.model;

public class BiometricLicense {

    public final String name;
    public final String signedLicense;
    public final long reportingThreshold;
    public final long enrollCount;
    public final long matchCount;
    public final long exportCount;
    public final long lastReportTimestamp;

    public BiometricLicense(String name, String signedLicense, long reportingThreshold, long enrollCount,
                            long matchCount, long exportCount, long lastReportTimestamp) {
        this.name = name;
        this.signedLicense = signedLicense;
        this.reportingThreshold = reportingThreshold;
        this.enrollCount = enrollCount;
        this.matchCount = matchCount;
        this.exportCount = exportCount;
        this.lastReportTimestamp = lastReportTimestamp;
    }
}
