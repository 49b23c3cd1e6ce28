/* Stand-in for the platform's report engine: what a report is asked for. */
package com.watchmark.prospect.enterpriseRP.api;

import java.util.Date;

public interface ReportContext {

    void setType(String type);

    /** Adds the interval [start, end). */
    void addInterval(Date start, Date end);

    /** @param vendorType 'N' (neutral) or 'S' (vendor specific) */
    void addField(String entityName, String fieldName, char vendorType);
}
