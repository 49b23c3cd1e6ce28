/* Stand-in for the platform dictionary's aggregation type of a calculated field (wmd_dict_field.time_agg). */
package com.watchmark.common.expressions;

public class WmAggregationType {

    private String time;

    /** @param time SQL aggregate used when rolling the field up in time, e.g. SUM */
    public WmAggregationType(String time) {
        this.time = time;
    }

    /** @return the SQL aggregate function name used in time, e.g. SUM, AVG, MAX */
    public String time() {
        return time;
    }

    public String toString() {
        return time;
    }
}
