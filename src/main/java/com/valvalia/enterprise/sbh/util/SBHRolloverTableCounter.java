package com.valvalia.enterprise.sbh.util;

/**
 * API for counting and incrementing counts for the SBH rollover tables.
 */
public interface SBHRolloverTableCounter {
	/**
	 * Counts the number of entries in the table.
	 * 
	 * @param tableRoot			root name of the entity's tables
	 * 
	 * @return entry count
	 */
	public int count(String tableRoot);
	
	/**
	 * Increments the count of this update table.
	 * 
	 * @param tableRoot			root name of the entity's tables
	 * @param newValue				new count
	 */
	public void update(String tableRoot, int newValue);

	/**
	 * Initializes the field update table if necessary.
	 * 
	 * @param tableRoot			root name of the entity's tables
	 * @param initialValue			initial count
	 */
	public void initialize(String tableRoot, int initialValue);
	
	/**
	 * Returns the number of target columns for the base table for this update table.
	 *  
	 * @param tableName			table name
	 */
	public int getColumnCount(String tableName);
}
