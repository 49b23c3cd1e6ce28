package com.valvalia.enterprise.sbh.util;

/**
 * API for counting and incrementing counts for the SBH rollover tables.
 */
public interface SBHRolloverTableCounter {
	/**
	 * Counts the number of entries in the table.
	 * 
	 * @param updateTableName		update table name
	 * 
	 * @return entry count
	 */
	public int count(String updateTableName);
	
	/**
	 * Increments the count of this update table.
	 * 
	 * @param updateTableName		update table name
	 * @param tstamp				current tstamp
	 */
	public void update(String updateTableName, int tstamp);

	/**
	 * Initializes the field update table if necessary.
	 * 
	 * @param updateTableName		update table name
	 * @param currentTstamp			current timestamp in integer format
	 */
	public void initialize(String updateTableName, int currentTstamp);
	
	/**
	 * Returns the number of target columns for the base table for this update table.
	 *  
	 * @param updateTableName		update table name
	 */
	public int getColumnCount(String updateTableName);
}
