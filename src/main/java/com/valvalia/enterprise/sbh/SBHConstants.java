package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;

public class SBHConstants
{

	/** Order here is the same as interval ordinal */
    private static final String[] viewSuffixes = {"_DBH_V", "_WBH_V", "_MBH_V"};
    private static final String[] tableSuffixes = {"_DBH", "_WBH", "_MBH"};
    private static final String[] sbhTables = {"sbh_busy_hour_daily", "sbh_busy_hour_weekly", "sbh_busy_hour_monthly"};

    public static final String DATE_FORMAT = "dd/MM/yy";
    
    /**
     * Return the view suffix (e.g., _WBH_V)
     * @param interval
     * @return
     */
    public static String getViewSuffix(BusyHourInterval interval)
    {
    	return viewSuffixes[interval.getOrdinal()];
    	
    }

    /**
     * Return the view suffix 
     * @param viewType view type (0 = Daily;1  = Weekly; 2 = Monthly
     * @return
     */
    public static String getViewSuffix(int viewType)
    {
    	if (viewType < 0 || viewType > 2) {
    	    throw new IllegalStateException("Invalid view type" + viewType);
    	}
    	return viewSuffixes[viewType];
    }

    /**
     * Return the table suffix (e.g., _WBH) 
     * @param viewType view type (0 = Daily;1  = Weekly; 2 = Monthly
     * @return The table suffix
     */
    public static String getTableSuffix(int viewType)
    {
    	if (viewType < 0 || viewType > 2) {
    	    throw new IllegalStateException("Invalid view type" + viewType);
    	}
    	return tableSuffixes[viewType];
    }

    /**
     * Return the table suffix (e.g., _WBH) 
     * @param interval
     * @return The table suffix
     */
    public static String getTableSuffix(BusyHourInterval interval)
    {
    	return tableSuffixes[interval.getOrdinal()];
    }

    public static String getSBHTable(int viewType)
    {
    	if (viewType < 0 || viewType > 2) {
    	    throw new IllegalStateException("Invalid view type" + viewType);
    	}
    	return sbhTables[viewType];
    }

    public static String getSBHTable(BusyHourInterval interval)
    {
    	return sbhTables[interval.getOrdinal()];
    }
}
