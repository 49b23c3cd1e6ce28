/* Stand-in for the platform's data availability summary bean: its local interface. */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import com.watchmark.common.exception.LocalizedException;

import java.util.Date;
import java.util.List;

import javax.ejb.EJBLocalObject;

public interface DaSummaryLocalSession extends EJBLocalObject {

    /**
     * @param tableNames traffic table names
     * @param since      only days with data loaded or ending after this date (null: all)
     * @return a LoadedTablesTO per table and day
     */
    List getLoadedTablePeriods(List tableNames, Date since) throws LocalizedException;
}
