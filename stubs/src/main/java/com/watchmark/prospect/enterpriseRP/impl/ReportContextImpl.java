/* Stand-in for the platform's report engine: the report context it hands out. */
package com.watchmark.prospect.enterpriseRP.impl;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportContextImpl implements ReportContext {

    /** Details of a busy hour report. */
    public static class Details {
        private WmBusyHour busyHour;

        public void setBusyHour(WmBusyHour busyHour) {
            this.busyHour = busyHour;
        }
    }

    private final Connection conn;
    private final String entityName;
    private final String timeRollup;
    private final int firstDayOfWeek;
    private final Details details = new Details();
    private final List intervals = new ArrayList();
    private final List fields = new ArrayList();
    private String type;
    private boolean addTimestamps;

    public ReportContextImpl(Connection conn, String entityName, String timeRollup, int firstDayOfWeek) {
        this.conn = conn;
        this.entityName = entityName;
        this.timeRollup = timeRollup;
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void addInterval(Date start, Date end) {
        intervals.add(new Date[] {start, end});
    }

    /** @return the intervals, each a Date[] {start, end} */
    public List getIntervals() {
        return intervals;
    }

    public void addField(String entityName, String fieldName, char vendorType) {
        fields.add(entityName + "." + fieldName);
    }

    /** @param columnName column that receives the field's busy hour value */
    public void addSBHVField(String entityName, String fieldName, char vendorType, String columnName) {
        fields.add(entityName + "." + fieldName);
    }

    /** @return the fields, "entity.field" */
    public List getFields() {
        return fields;
    }

    /** @param addTimestamps whether the report adds the timestamp columns */
    public void setAddTimestamps(boolean addTimestamps) {
        this.addTimestamps = addTimestamps;
    }

    public Details getDetails() {
        return details;
    }
}
