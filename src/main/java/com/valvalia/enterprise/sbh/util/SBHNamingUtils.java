/*
 * Static helpers that derive table and view names. They strip a three-character prefix from an
 * entity's table, swap the first _DBH for _WBH or _MBH, and append _V.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

/**
 * SBHNamingUtils provides utilities to provide data related names for
 * database objects based on their entity names.
 */
public class SBHNamingUtils {
	
	/**
	 * Retrieves the table base name for the given entity object.
	 * 
	 * @param entity entity object
	 * 
	 * @return table base name
	 */
	public static String getTableBaseName(WmEntity entity) {
		// Drops the first three characters, so ABCCELL becomes CELL. A table name shorter than
		// three characters throws StringIndexOutOfBoundsException.
		return entity.getEntTable().substring(3);
	}

	/**
	 * Converts the DBH table name to its WBH counterpart.
	 * 
	 * @param tableName table name to transform
	 * 
	 * @return WBH table name
	 */
	public static String convertToWBH(String tableName) {
		// Only the first _DBH is replaced, so CELL_DBH_X becomes CELL_WBH_X. A name without _DBH
		// comes back unchanged.
		return tableName.replaceFirst("_DBH", "_WBH");
	}
	
	/** 
	 * Converts the DBH table name to its MBH counterpart.
	 * 
	 * @param tableName table name to transform
	 * 
	 * @return MBH table name
	 */
	public static String convertToMBH(String tableName) {
		return tableName.replaceFirst("_DBH", "_MBH");
	}
	
	/**
	 * Returns the entity table stripped of its three character prefix.
	 * 
	 * @param entity	entity to transform
	 * 
	 * @return table name
	 */
	public static String extractRootTableName(WmEntity entity) {
		// Same result as getTableBaseName.
		return entity.getEntTable().substring(3);
	}
	
	/**
	 * Converts the table name to its VIEW counterpart.
	 * 
	 * @param tableName table name to transform
	 * 
	 * @return view name
	 */
	public static String convertToViewName(String tableName) {
		return new StringBuffer().append(tableName).append("_V").toString();
	}
}
