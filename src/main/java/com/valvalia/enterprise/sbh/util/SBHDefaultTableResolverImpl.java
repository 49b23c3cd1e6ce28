/*
 * Chooses the table a busy hour field is written to. A peg field of its own focal entity maps to
 * its traffic table's daily table. Every other field goes to the focal entity's daily table, which
 * rolls over to a numbered variant when its column count reaches maxColsPerTable. That second case
 * needs the rollover counter set; without a table creator, no table is created on rollover.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.SBHConstants;

import java.sql.Connection;

public class SBHDefaultTableResolverImpl 
implements SBHTableResolver 
{
	private static String DBH_SUFFIX = SBHConstants.getTableSuffix( BusyHourInterval.DAILY );
	@SuppressWarnings("unused")
	private Connection connection = null;
	@SuppressWarnings("unused")
	private Connection ddl = null;
	private int maxColsPerTable = -1;
	
	public void setMaxColsPerTable( int v )
	{
		this.maxColsPerTable = v;
	}
	
	private SBHRolloverTableCounter rolloverCounter = null;
	public void setRolloverCounter( SBHRolloverTableCounter c )
	{
		this.rolloverCounter = c;
	}
	
	private SBHEntityTableCreator entityTableCreator = null;
	public void setEntityTableCreator( SBHEntityTableCreator c )
	{
		this.entityTableCreator = c;
	}
	
	public SBHDefaultTableResolverImpl(int maxColsPerTable)
	{
		if (maxColsPerTable < 1) {
			throw new IllegalArgumentException ("Max number of columns per BH table must be greater than 0: " + maxColsPerTable);
		}
		this.maxColsPerTable = maxColsPerTable;
	}

	private String buildTargetTableName(String root, String variant)
	{
		return new StringBuffer().append(root).append(DBH_SUFFIX).append(variant).toString();
	}
	
	private String buildTrafficDBH(String table)
	{
		// "cell_tab" becomes "CELL" and then CELL plus the daily suffix; a name without the _TAB
		// ending keeps its whole upper-cased form.
		String root = table.toUpperCase();
		if (root.endsWith("_TAB")) 
		{
			root = root.substring( 0, root.lastIndexOf("_"));
		}
		return new StringBuffer().append(root).append(DBH_SUFFIX).toString();
	}
	


	////////////////////////////////////////////////////////////////
	// Resolve Method
	////////////////////////////////////////////////////////////////
	public String resolve(FieldInfo field) 
	{
		// Peg fields that belong to their own entity should be replaced with
		// their DBH traffic table name.  All other provide a focal entity
		// context.
		
		if ( field.isPeg() && field.getFocalEntity().equals(field.getEntity()) ) 
		{
			return buildTrafficDBH(field.getTableName());
		}
		
		String entityTableRoot = SBHNamingUtils.extractRootTableName(field.getFocalEntity());
		
		int counter = rolloverCounter.count(entityTableRoot);
		
		String variant = "";
		
		// Counter 0 selects the unnumbered base table, and n > 0 selects the variant written in
		// hex, so 10 gives "a". With maxColsPerTable 500, counter 0 and a base table already
		// holding 500 columns, the counter moves to 1 and is stored, and the root, suffix and "1"
		// are returned.
		if ( counter != -1 ) {
			if ( counter > 0 ) {
				variant = Integer.toHexString(counter);
			}
			
			int colCount = rolloverCounter.getColumnCount(buildTargetTableName(entityTableRoot, variant));
			
			if ( colCount >= maxColsPerTable ) {
				counter++;
				rolloverCounter.update(entityTableRoot,counter);
				variant = Integer.toHexString(counter);
				if ( entityTableCreator != null ) {
					entityTableCreator.createTable(field.getFocalEntity(), variant);
				}
			}
		}
		else {
			// The first resolve for a root records counter 0 and returns the base table name with
			// no variant.
			rolloverCounter.initialize(entityTableRoot,0);
		}
		
		return buildTargetTableName(entityTableRoot,variant);
	}

}
