/* Stand-in for the platform's report engine: makes report services. */
package com.watchmark.prospect.enterpriseRP.api;

public class ReportServiceFactory {

    public ReportServiceFactory() {
    }

    public ReportService createServiceInstance() {
        return new ReportService();
    }
}
