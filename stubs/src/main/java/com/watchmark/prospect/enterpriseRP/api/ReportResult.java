/* Stand-in for the platform's report engine: the rows of a report, each a Map of column name to value. */
package com.watchmark.prospect.enterpriseRP.api;

import java.util.Collection;

public class ReportResult {

    private final Collection rows;
    private final Collection fields;
    private final String instanceColumnName;
    private final String primaryKeyInstanceColumnName;
    private final String timeRollupColumnName;

    /**
     * @param rows   Maps of column name to value
     * @param fields column names "entity.field" of the field values
     */
    public ReportResult(Collection rows, Collection fields, String instanceColumnName,
            String primaryKeyInstanceColumnName, String timeRollupColumnName) {
        this.rows = rows;
        this.fields = fields;
        this.instanceColumnName = instanceColumnName;
        this.primaryKeyInstanceColumnName = primaryKeyInstanceColumnName;
        this.timeRollupColumnName = timeRollupColumnName;
    }

    public Collection getRows() {
        return rows;
    }

    public Collection getFields() {
        return fields;
    }

    /** @return column of the entity instance name */
    public String getInstanceColumnName() {
        return instanceColumnName;
    }

    /** @return column of the entity instance id (an Integer) */
    public String getPrimaryKeyInstanceColumnName() {
        return primaryKeyInstanceColumnName;
    }

    /** @return column of the hour, "yyyy-MM-dd HH" */
    public String getTimeRollupColumnName() {
        return timeRollupColumnName;
    }
}
