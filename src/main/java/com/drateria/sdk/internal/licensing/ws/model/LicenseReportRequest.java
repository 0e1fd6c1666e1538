/*
 * Holds the JSON body that submitLicenseReport sends: a list of products, each with a name and its
 * export, enroll and match counts. Gson writes the fields under their own names, so renaming a
 * field changes the wire format.
 */
package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

/**
 * Body of submitLicenseReport: the operation counts of each license.
 */
public class LicenseReportRequest {

    /**
     * The list is kept as passed in, so later changes by the caller show up in the body.
     */
    public final List<LicenseProductReport> products;

    public LicenseReportRequest(List<LicenseProductReport> products) {
        this.products = products;
    }

    public static class LicenseProductReport {

        public final String name;
        public final OperationsReport operations;

        public LicenseProductReport(String name, OperationsReport operations) {
            this.name = name;
            this.operations = operations;
        }

        public static class OperationsReport {

            public final long export;
            public final long enroll;
            public final long match;

            public OperationsReport(long export, long enroll, long match) {
                this.export = export;
                this.enroll = enroll;
                this.match = match;
            }
        }
    }
}
