/* Stand-in for the platform dictionary's table (the type behind WmStoredField.getTable()/WmNCField.getTable()). */
package com.watchmark.common.expressions;

public class WmTable {

    private String tableName;
    private boolean timeSeries;

    /**
     * @param tableName  physical table name
     * @param timeSeries true for a traffic (time series) table
     */
    public WmTable(String tableName, boolean timeSeries) {
        this.tableName = tableName;
        this.timeSeries = timeSeries;
    }

    public String tableName() {
        return tableName;
    }

    public boolean isTimeSeries() {
        return timeSeries;
    }

    public String toString() {
        return tableName;
    }
}
