/* Stand-in for the platform's report engine: the engine that evaluates calculated fields is not rebuilt, so a checked report ends with no data. */
package com.watchmark.prospect.enterpriseRP.api;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterpriseRP.impl.ReportContextImpl;

import java.sql.Connection;

public class ReportService {

    /**
     * @param timeRollup     time granularity of the report, e.g. "h"
     * @param firstDayOfWeek start of week setting of the database
     */
    public ReportContext getNewReportContext(Connection conn, String entityName, String timeRollup, int firstDayOfWeek) {
        return new ReportContextImpl(conn, entityName, timeRollup, firstDayOfWeek);
    }

    /**
     * Checks the context (type, at least one interval, at least one field) and ends in a ReportException caused by
     * LocalizedException "report.nodata": this stand-in evaluates no calculated fields.
     */
    public void run(ReportContext context) {
        if (!(context instanceof ReportContextImpl)) {
            throw invalid("unknown report context " + context);
        }
        ReportContextImpl c = (ReportContextImpl) context;
        if (c.getType() == null) {
            throw invalid("no report type");
        }
        if (c.getIntervals().isEmpty()) {
            throw invalid("no interval");
        }
        if (c.getFields().isEmpty()) {
            throw invalid("no field");
        }
        throw new ReportException(new LocalizedException("report.nodata"));
    }

    private static ReportException invalid(String what) {
        return new ReportException(new LocalizedException("Invalid report context: " + what));
    }
}
