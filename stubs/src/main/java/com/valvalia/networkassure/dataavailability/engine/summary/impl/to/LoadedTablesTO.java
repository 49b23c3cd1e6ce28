/* Stand-in for the platform's data availability summary: the loaded data of one table on one day. */
package com.valvalia.networkassure.dataavailability.engine.summary.impl.to;

import java.util.Date;

public class LoadedTablesTO {

    private final Date endTime;
    private final double percentageAvailableData;

    /**
     * @param endTime                 last second of the day
     * @param percentageAvailableData share of the day covered by loaded data, 0..100
     */
    public LoadedTablesTO(Date endTime, double percentageAvailableData) {
        this.endTime = endTime;
        this.percentageAvailableData = percentageAvailableData;
    }

    public Date getEndTime() {
        return endTime;
    }

    public double getPercentageAvailableData() {
        return percentageAvailableData;
    }
}
